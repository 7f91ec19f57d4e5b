/*
 * Builds one DBCP connection pool for audit writes when the class loads and exposes it through
 * getDataSource. Connection details come from db.properties under the ADAPTIVE_MEDIA_HOME system
 * property. The user name and password come from an encrypted file beside it, which is decrypted
 * and split at its first line break. Any pool setting left blank falls back to a fixed default,
 * and close shuts the pool down.
 */
package com.weldero.adaptivemedia.audit;

import com.artesia.common.encryption.common.DelimitedFileParser;
import com.artesia.common.encryption.common.EncryptionException;
import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.weldero.adaptivemedia.common.exception.DeliveryServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenditionRequestDataSource {
	
	/**
	 * Created eagerly, so the pool is set up the first time this class is used.
	 */
	private static RenditionRequestDataSource instance = new RenditionRequestDataSource();
    /**
     * The connection pool used to maintain the DB connection.
     */
    private BasicDataSource ds;
    
    private Log log = LogFactory.getLog(RenditionRequestDataSource.class);
	
    public static RenditionRequestDataSource getInstance(){
    	return instance;
    }
    
    /**
     * A setup failure is logged only at debug level and does not stop construction.
     */
    private RenditionRequestDataSource()
    {
        try
        {
            ds = setupConnectionPool();
        }
        catch(DeliveryServiceException e)
        {
            LogFactory.getLog(RenditionRequestDataSource.class).debug("Error while setting connection");
        }
    }
    
    public DataSource getDataSource()
    {
        return ds;
    }

    private BasicDataSource setupConnectionPool() throws DeliveryServiceException{
    	
        LogFactory.getLog(RenditionRequestDataSource.class).debug(">>setupConnectionPool");
        ds = new BasicDataSource();
        Properties props = new Properties();
        // encrypted credentials file
        String encryptedTeamsAuthFile = System.getProperty("ADAPTIVE_MEDIA_HOME") + "/data/config/db_SEC.cfg";
        String dbUserName = null;
        String dbPassword = null;

        FileInputStream fis = null;
        try {
            String dbPropFileName = System.getProperty("ADAPTIVE_MEDIA_HOME") + "/data/config/db.properties";
            fis = new FileInputStream(dbPropFileName);

            props.load(fis);

            DelimitedFileParser dfp = new DelimitedFileParser(encryptedTeamsAuthFile);
            String encryptedString = dfp.readFile(true);
            encryptedString = encryptedString.trim();
            String decryptedString = EncryptDecrypt.decryptString(encryptedString);

            // user name on the first line, password after it; both are trimmed, so CRLF works too
            int endIndex = decryptedString.indexOf("\n");
            // With no line break the user name cannot be told apart from the password, so setup
            // fails here.
            if (endIndex < 0) {
                String errMessage = "No line break between user name and password in " + encryptedTeamsAuthFile;
                log.error(errMessage);
                throw new DeliveryServiceException(errMessage);
            }
            // For dbuser, a carriage return, a line feed and then abc, the index is 7, so the
            // first seven characters are trimmed to dbuser and the password is abc.
            dbUserName = decryptedString.substring(0, endIndex).trim();

            // Everything after the first line break becomes the password, so any further lines
            // stay inside it, trimmed only at the ends.
            String password = decryptedString.substring(endIndex + 1);

            dbPassword = password.trim();
        }
        catch (FileNotFoundException e) {
            String errMessage = "Error reading DB properties file";
            log.error(errMessage);
            DeliveryServiceException.logStackTrace(log, e);
            throw new DeliveryServiceException(errMessage);
        }
        catch (IOException e) {
            String errMessage = "IO Error reading DB properties file";
            log.error(errMessage);
            DeliveryServiceException.logStackTrace(log, e);
            throw new DeliveryServiceException(errMessage);
        }
        catch (EncryptionException e) {
            String errMessage = "IO Error reading DB properties file";
            log.error(errMessage);
            DeliveryServiceException.logStackTrace(log, e);
            throw new DeliveryServiceException(errMessage);
        }finally{
        	if(fis != null){
        		try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }

        // Driver and URL are used as given, so a missing key yields null.
        ds.setDriverClassName(props.getProperty("jdbc.driver"));
        
        ds.setUrl(props.getProperty("jdbc.url"));

        ds.setUsername(dbUserName);

        ds.setPassword(dbPassword);

        // Defaults apply only when a key is missing or blank; for example, no maxTotal gives a
        // limit of 20 connections.
        String minIdle = props.getProperty(("minIdle"));
        if (StringUtils.isBlank(minIdle)) {
            minIdle = "2";
        }
        String maxTotal = props.getProperty("maxTotal");
        if (StringUtils.isBlank(maxTotal)) {
            maxTotal = "20";
        }
        String maxIdle = props.getProperty("maxIdle");
        if (StringUtils.isBlank(maxIdle)) {
            maxIdle = "5";
        }
        String maxWaitMillis = props.getProperty("maxWaitMillis");
        if (StringUtils.isBlank(maxWaitMillis)) {
            maxWaitMillis = "10000";
        }
        String initialSize = props.getProperty("initialSize");
        if (StringUtils.isBlank(initialSize)) {
            initialSize = "0";
        }
        String testOnBorrow = props.getProperty("testOnBorrow");
        if (StringUtils.isBlank(testOnBorrow)) {
            testOnBorrow = "true";
        }

        // A non-numeric value throws NumberFormatException, which the constructor does not catch,
        // so loading the class fails.
        ds.setMinIdle(Integer.valueOf(minIdle));
        ds.setMaxTotal(Integer.valueOf(maxTotal));
        ds.setMaxIdle(Integer.valueOf(maxIdle));
        ds.setMaxWaitMillis(Long.valueOf(maxWaitMillis));
        ds.setInitialSize(Integer.valueOf(initialSize));
        // Boolean.valueOf yields true only for "true" in any letter case; any other text turns
        // test-on-borrow off.
        ds.setTestOnBorrow(Boolean.valueOf(testOnBorrow));

        // Set only when the key exists; otherwise the pool keeps its own default.
        if (props.getProperty("validationQuery") != null) {
            ds.setValidationQuery(props.getProperty("validationQuery"));
        }

        LogFactory.getLog(RenditionRequestDataSource.class).debug(">>setupConnectionPool");

        return ds;
    }
    
    /**
     * A SQLException while closing is logged and not rethrown.
     */
    public void close()
    {
        try
        {
            ds.close();
        }
        catch(SQLException e)
        {
            LogFactory.getLog(RenditionRequestDataSource.class).error("Error Closing DataSource");
        }
    }
}
