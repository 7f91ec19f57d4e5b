package com.weldero.adaptivemedia.admin.storage;

import com.artesia.common.encryption.common.DelimitedFileParser;
import com.artesia.common.encryption.common.EncryptionException;
import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides a database connection pool for the client application.
 * 
 * The pool is configured from the db.properties file in the data/config directory, with the
 * database credentials read from the encrypted db_SEC.cfg file in the same directory.
 * 
 * This class uses a singleton instance.
 */

public class ClientApplicationDataSource
{
  /**
   * Built eagerly when the class loads, so reading the configuration files happens at that moment,
   * once per class loader.
   */
  private static ClientApplicationDataSource instance = new ClientApplicationDataSource();
  private BasicDataSource ds;
  
  private Log log = LogFactory.getLog(ClientApplicationDataSource.class);


  /**
   * Singleton interface
   * 
   * @return The only instance of this class that will exist in memory.
   */
  public static ClientApplicationDataSource getInstance()
  {
    return instance;
  }
  
  /**
   * Private constructor to prevent instantiating this class.
   */
  private ClientApplicationDataSource()
  {
    try 
    {
		// A failed setup is only logged at debug level; ds then stays null or holds a partly built
		// pool, and callers get no exception.
		this.ds = setupConnectionPool();
	} 
    catch (DeliveryServiceException e) 
    {
		LogFactory.getLog(ClientApplicationDataSource.class).debug("Error while setting connection");
	}
  }

  /**
   * Get the underlying DataSource that this object uses.
   * 
   * @return the DataSource, or null if the pool could not be set up
   */
  public DataSource getDataSource()
  {
    // May be null when the constructor's setup failed, so callers must check before use.
    return ds;
  }

  /**
   * Setup the initial connection pool to the database for the application.
   * 
   * This method reads the System property ADAPTIVE_MEDIA_HOME and loads the file data/config/db.properties
   * below it.  The database user name and password are read from the encrypted file data/config/db_SEC.cfg,
   * which holds the user name and the password separated by a newline.
   * 
   * The properties jdbc.driver and jdbc.url are expected in db.properties.
   * In addition the block of properties, minIdle, maxTotal, maxIdle, maxWaitMillis, initialSize and testOnBorrow
   * are also read using defaults of 2, 20, 5, 10000, 0 and true respectively.  validationQuery is applied if present.
   * 
   *   jdbc.driver - The full class name for the JDBC driver.
   *   jdbc.url - This is the url string to use to connect to the database.
   *   minIdle - optional, this is the minimum number of idle connections in the connection pool.  Default is 2
   *   maxTotal - Optional, this is the maximum number of connections in the connection pool.  Default is 20
   *   maxIdle - Optional, this is the maximum number of connections in the pool not checked out at any one time.  Default is 5
   *   maxWaitMillis - Optional, this is the maximum time in milliseconds to wait before an exception is thrown to obtain a connection.  Default is 10000
   *   initialSize - Optional.  This is the initial size of the connection pool.  Default is 0
   *   testOnBorrow - Optional.  Whether connections are validated when taken from the pool.  Default is true
   * 
   * @return The configured BasicDataSource object
   * @throws DeliveryServiceException If the properties or the credentials cannot be read.
   */
  private BasicDataSource setupConnectionPool() throws DeliveryServiceException
  {
    // Assigns the field directly as well as returning it, so ds is non-null even when setup later
    // throws.
    ds = new BasicDataSource();
    Properties props = new Properties();

    // If the ADAPTIVE_MEDIA_HOME property is unset the path starts with the text "null", and
    // opening the files fails.
    String encryptedTeamsAuthFile = System.getProperty("ADAPTIVE_MEDIA_HOME") + "/data/config/db_SEC.cfg";
    String dbUserName=null;
    String dbPassword=null;
    FileInputStream fis = null;
    
    
    try 
    {
    	// The properties are loaded before the credentials are read, so a missing db.properties
    	// fails first and db_SEC.cfg is never opened.
    	fis = new FileInputStream(System.getProperty("ADAPTIVE_MEDIA_HOME") + "/data/config/db.properties");
    	props.load(fis);

    	DelimitedFileParser dfp = new DelimitedFileParser(encryptedTeamsAuthFile);
        String encryptedString = dfp.readFile(true);
        // trim the spaces
        encryptedString = encryptedString.trim();
        // decrypt the string
        String decryptedString = EncryptDecrypt.decryptString(encryptedString);
        // The decrypted text must hold a newline. The user name is trimmed, so CRLF works too.
        int endIndex = decryptedString.indexOf("\n");
        if (endIndex < 0) {
            String errMessage = "No line break between user name and password in " + encryptedTeamsAuthFile;
            log.error(errMessage);
            throw new DeliveryServiceException(errMessage);
        }
        dbUserName = decryptedString.substring(0, endIndex).trim();
        // Everything after the first newline is the password, trimmed, so further lines would
        // become part of it.
        String password = decryptedString.substring(endIndex + 1);
        dbPassword = password.trim();
	}
    catch (FileNotFoundException e) 
    {
    	String errMessage = "Error reading DB properties file";
    	log.error(errMessage);
    	DeliveryServiceException.logStackTrace(log, e);
    	throw new DeliveryServiceException(errMessage);
	}
    catch (IOException e) 
    {
    	String errMessage = "IO Error reading DB properties file";
    	log.error(errMessage);
    	DeliveryServiceException.logStackTrace(log, e);
    	throw new DeliveryServiceException(errMessage);
	}
    catch (EncryptionException e) 
    {
    	String errMessage = "IO Error reading DB properties file";
    	log.error(errMessage);
    	DeliveryServiceException.logStackTrace(log, e);
    	throw new DeliveryServiceException(errMessage);
	}
    finally
    {
    	try 
    	{
			// fis stays null when the properties file could not be opened, so the null check
			// avoids a NullPointerException here.
			if(fis != null)
			{
				fis.close();
			}
		}
    	catch (IOException e) 
    	{
			LogFactory.getLog(ClientApplicationDataSource.class).error("Unable to close the stream");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			LogFactory.getLog(ClientApplicationDataSource.class).error(sw.toString());
		}
    }
    

    
    // atleast, these must be setup
    ds.setDriverClassName(props.getProperty("jdbc.driver"));
    // A missing jdbc.driver or jdbc.url passes null here; the error only shows when a connection
    // is requested.
    ds.setUrl(props.getProperty("jdbc.url"));
    
    ds.setUsername(dbUserName);
    
    ds.setPassword(dbPassword);
    

    // Query that is tested when pulling a connection out of the datasource.
    if(props.getProperty("validationQuery") != null)
      ds.setValidationQuery(props.getProperty("validationQuery"));

    // setup default for minIdle
    String minIdle = props.getProperty("minIdle");
    // Blank or missing values fall back to defaults; a non-numeric value makes Integer.valueOf
    // throw NumberFormatException out of setup.
    if(StringUtils.isBlank(minIdle))
      minIdle = "2";

    // set setup default for maximum total
    String maxTotal = props.getProperty("maxTotal");
    if(StringUtils.isBlank(maxTotal))
      maxTotal = "20";

    // setup default for maximum idle
    String maxIdle = props.getProperty("maxIdle");
    if(StringUtils.isBlank(maxIdle))
      maxIdle = "5";
    
    // setup default for maximum wait time in milliseconds
    String maxWaitMillis = props.getProperty("maxWaitMillis");
    if(StringUtils.isBlank(maxWaitMillis))
      maxWaitMillis = "10000";

    // setup default for initial size
    String initialSize = props.getProperty("initialSize");
    if(StringUtils.isBlank(initialSize))
      initialSize = "0";
    //testonborrow
    String testOnBorrow = props.getProperty("testOnBorrow");
    // Any value other than "true", ignoring case, yields false, so a mistyped value turns
    // validation off.
    if(StringUtils.isBlank(testOnBorrow))
    	testOnBorrow = "true";

    // now set the values
    ds.setMinIdle(Integer.valueOf(minIdle));
    // maxTotal is the new maxActive.
    ds.setMaxTotal(Integer.valueOf(maxTotal));
    // With defaults the pool holds between 2 and 5 idle connections, up to 20 in total, and a
    // borrow waits at most 10000 ms.
    ds.setMaxIdle(Integer.valueOf(maxIdle));
    ds.setMaxWaitMillis(Long.valueOf(maxWaitMillis));
    ds.setInitialSize(Integer.valueOf(initialSize));
    ds.setTestOnBorrow(Boolean.valueOf(testOnBorrow));

    return ds;
  }
  
  /***
   * Close database connection pool.
   */
  public void close()
  {
    try 
    {
      // Throws NullPointerException if the pool was never created.
      ds.close();
    } 
    catch (SQLException e) 
    {
    	LogFactory.getLog(ClientApplicationDataSource.class).error("Error Closing DataSource");
        e.printStackTrace();
    }
  }

}
