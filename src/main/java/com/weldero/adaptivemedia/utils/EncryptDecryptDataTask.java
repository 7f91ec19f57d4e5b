package com.weldero.adaptivemedia.utils;

import com.artesia.common.encryption.common.EncryptionException;
import com.artesia.common.encryption.encryption.EncryptDecryptWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  EncryptDecryptDataTask encrypts or decrypts the OTMM password present in database.
 */
public class EncryptDecryptDataTask
{
	/**
	 * Command-line task that rewrites every tenant's OTMM password setting using the given encode
	 * type.
	 */
	private static final Log log = LogFactory.getLog(EncryptDecryptDataTask.class);

	/**
	 * One shared connection, opened by createDatabaseConnection; all other methods assume it is
	 * set.
	 */
	private static Connection connection;
	public String encodeTypeOTMMPwd;


    /**
     * main
     * This method will create JDBC database connection and encrypts/decrypts OTMM Password
     * present in database
     * @param args
     */
    public static void main(String[] args) {

    	log.info(">>EncryptDecryptDataTask()");

    	// args[0] : Encryption Type for OTMM Password in AMD
    	// args[1] : Database User Name
    	// args[2] : Database Password
    	// args[3] : Database URL
    	// args[4] : JDBC Driver

    	createDatabaseConnection(args[1], args[2], args[3], args[4]);

		try {
			// Each update commits on its own, so a failure part way leaves earlier tenants already
			// converted.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			log.error("Database error occured.");
		}

		// Update OTMM passwords with encrypted/decrypted string
		encryptDecryptOTMMPwdInAMD(args[0]);

		log.info("<<EncryptDecryptDataTask()");
    }

    /**
     * createDatabaseConnection
     * This method will create the database connection
     * @param userName
     * @param pwd
     * @param jdbcUrl
     * @param jdbcDriver
     */
    public static void createDatabaseConnection (String userName, String pwd, String jdbcUrl, String jdbcDriver){

    	log.info(">>createDatabaseConnection()");

		try {

			Class.forName(jdbcDriver).newInstance();
			connection = DriverManager.getConnection(jdbcUrl, userName, pwd);

			if( connection != null)
				log.info("Created database connection.");

		} catch (Exception e) {

			log.error("Unable to create database connection : " + e.getMessage());
			e.printStackTrace();
			// Exits the JVM rather than leaving connection null for later steps.
			System.exit(1);
		}
		log.info("<<createDatabaseConnection()");
	}

    /**
     * encryptDecryptOTMMPwdInAMD
     * This method will encrypts/decrypts OTMM password and update it in AMD.
     * @param encodeType
     */
    public static void encryptDecryptOTMMPwdInAMD (String encodeType){

    	log.info(">>encryptDecryptOTMMPwdInAMD");
    	Statement stmt = null;
    	ResultSet rset = null;

    	try {

    		stmt = connection.createStatement();
    		String sqlQuery = "select TENANT_ID,SVALUE from AMD_TENANT_SETTINGS where SID = 'OTMM_USER_PASSWORD'";
    		rset = stmt.executeQuery(sqlQuery);

    		while(rset.next())
    		{
    			int tenantId = rset.getInt("TENANT_ID");
    			String encpwd = rset.getString("SVALUE");

    			log.info("Encrypting/Decrypting : "+encodeType+" of  OTMM password in AMD with  TENANT_ID : "+tenantId);

    			// Get the encrypted/decrypted OTMM password based on the user input
				String cryptedPwd = encryptDecrypt(encpwd, encodeType);

				log.info("Encryption/Decryption : "+encodeType+" of OTMM password in AMD was successful for TENANT_ID : "+tenantId);


				if(cryptedPwd != null) {
					// Prepare the query to update password in database
					String updateQuery = "update AMD_TENANT_SETTINGS set SVALUE = ? where SID='OTMM_USER_PASSWORD' and TENANT_ID='"+tenantId+"'";
					// A new statement is prepared per row; it is not closed if executeUpdate
					// throws.
					PreparedStatement prepStatement = connection.prepareStatement(updateQuery);
					prepStatement.setString(1, cryptedPwd);
					int test = prepStatement.executeUpdate();
    				log.info("Updating of OTMM password in AMD is successful for TENANT_ID : "+tenantId+" , updated records + "+test);

					prepStatement.close();
				}
				else {
					log.info("Updating of OTMM password in AMD is not successful as the crypted string not available");
				}
    		 }
    	}
    	catch (SQLException e){

    		log.error("An error occured while retrieving/updating data from database"+e);
    		e.printStackTrace();
    		System.exit(1);
    	}
    	finally
    	{
    		try
    		{
	    		if (rset != null)
	    		{
					rset.close();
	    		}
	    		if (stmt != null)
		   		{
					stmt.close();
		   		}
    		}
    		catch (SQLException e)
    		{
    			log.error("Error occured while closing the resultset/statement"+e);
    			e.printStackTrace();
    		}
    	}
    	log.info("<<encryptDecryptOTMMPwdInAMD");
    }

    /**
     * encryptDecrypt
     * This method will encrypts/decrypts the passed string based on user input
     * @param data
     * @param encodeType
     * @return the encrypted/decrypted string
     */
    public static String encryptDecrypt(String data, String encodeType) {

    	log.info(">>encryptDecrypt");

    	try {
			String value = EncryptDecryptWrapper.doEncryptDecrypt(encodeType, data);
			return value;
		}
    	catch (EncryptionException ex) {

			log.error("Error occured during encryption/decryption: " + ex);
			ex.printStackTrace();
			// Exits on failure, so the null return below is reached only if exit does not end the
			// thread.
			System.exit(1);
		}
    	log.info("<<encryptDecrypt");
		return null;
    }
}
