/*
 * Command-line tool that runs one step of an encryption key change, in either Decrypt or Encrypt
 * mode, over .cfg files and tenant password rows in a database. In Decrypt mode it first copies
 * single-line .cfg files from the config directory into a working directory. In both modes it then
 * reads database credentials from db_SEC.cfg in that working directory and opens a connection with
 * auto-commit off. Next it runs the wrapper over every .cfg file found recursively there and, if
 * the fourth argument is "true", rewrites each stored tenant password. In Encrypt mode it then
 * moves the working .cfg files back. Shared state lives in static fields set by main, and failures
 * in the main steps log a stack trace and exit with status 1.
 */
package com.weldero.adaptivemedia.utils;

import com.artesia.common.encryption.common.EncryptionException;
import com.artesia.common.encryption.encryption.EncryptDecrypt;
import com.artesia.common.encryption.encryption.EncryptDecryptWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeEncryptionKeyUtil {

	private final static Log log = LogFactory.getLog(ChangeEncryptionKeyUtil.class);

	/**
	 * Opened by createDatabaseConnection and committed and closed only at the end of main, so all
	 * row updates share one transaction.
	 */
	private static Connection connection;
	private static String dbUser;
	private static String dbPassword;
	private static String jdbcUrl;
	private static String jdbcDriver;
	private static String encoderType;
	private static String isSchemaSelected;
	/**
	 * If the variable is unset, Java string concatenation makes both paths below begin with the
	 * literal text "null".
	 */
	private static final String ADAPTIVE_MEDIA_HOME = System.getenv("ADAPTIVE_MEDIA_HOME");

	private static final String CFG_FILES_PATH = ADAPTIVE_MEDIA_HOME + "/bak/otmm-encryption";
	private static final String CFG_FILES_ORIGINAL_PATH = ADAPTIVE_MEDIA_HOME + File.separator + "data/config";
	

	public static void main(String[] args) {

		log.info(">>" + "ChangeEncryptionKeyUtil" + "()");
		// Four arguments are required (URL, driver class, mode, schema flag); fewer throws
		// ArrayIndexOutOfBoundsException before any check runs.
		jdbcUrl = args[0];
		jdbcDriver  = args[1];
		encoderType  = args[2];
		String encodingType = args[2];
		isSchemaSelected=args[3];
		if (encodingType == null || encodingType.isBlank() || encodingType.isEmpty()) {
			log.error("EncodingType is mandatory to run Utility");
			System.exit(1);
		} else {
			// The comparison is case-sensitive, so "decrypt" or "ENCRYPT" ends the run with status
			// 1.
			if (!(encodingType.equals("Decrypt") || encodingType.equals("Encrypt"))) {
				log.error("EncodingType should be Decrypt/Encrypt");
				System.exit(1);
			}
		}
		// copy config files to otmm-encryption directory
		if (encodingType.equals("Decrypt")) {
			// copy files to different folder
			copyAllCfgFiles(new File(CFG_FILES_ORIGINAL_PATH), new File(CFG_FILES_PATH), false);
		}
		
		// Open Database Connection
		createDatabaseConnection(jdbcUrl,jdbcDriver,encodingType);
		
		// Encrypt or decrypt all cfg files
		encryptDecryptAllCfgFiles(encoderType);

		// Encrypt or decrypt all DB passwords
		if(isSchemaSelected != null && isSchemaSelected.equalsIgnoreCase("true")) {
			// Any flag value other than a case-insensitive "true" skips the database step, and
			// only the files are processed.
			encryptDecryptAllPwdsinDB(encoderType);
		}else {
			log.info("Schema is not installed on this node.");
		}
		// In Encrypt mode the files move back and replace those in the config directory. In
		// Decrypt mode they stay in the working directory for a later Encrypt run.
		if (!encodingType.equals("Decrypt")) {
			// move files back to the config directory
			copyAllCfgFiles(new File(CFG_FILES_PATH), new File(CFG_FILES_ORIGINAL_PATH), true);
		}
		// Password updates become durable only when this commit succeeds. An earlier System.exit
		// never reaches it.
		if (connection != null) {
			try {
				connection.commit();
				connection.close();
			} catch (SQLException e) {
				// Writes the stack trace into a string so it is logged in one message rather than
				// printed to standard error.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				log.error("Error occurred while commiting the transaction/closing the connection." + sw.toString());
				System.exit(1);
			}

		}
		log.info("<<" + "ChangeEncryptionKeyUtil" + "()");
	}

	private static void createDatabaseConnection(String jdbcUrl,String jdbcDriver,String encodingType) {
		log.info(">>" + "createDatabaseConnection" + "()");
		// load the db username and password from db_SEC.cfg file
			loaddbUserNamePassword(encodingType);
		try {
			// Loads and instantiates the driver class named in the second argument. A wrong name
			// throws ClassNotFoundException, caught below.
			Class.forName(jdbcDriver).getDeclaredConstructor().newInstance();

			// dbUser and dbPassword must already be set, so loaddbUserNamePassword has to run
			// first, as it does above. In Encrypt mode db_SEC.cfg must already exist in the
			// working directory, because only Decrypt copies files there.
			connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);

			if (connection != null)
				log.debug("Created database connection.");
			// run in transactional mode
			connection.setAutoCommit(false);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Error occurred with database connection." + sw.toString());
			System.exit(1);
		}
		log.info("<<" + "createDatabaseConnection" + "()");
	}

	// Reading DB UserName & Password from db_SEC.cfg file
	private static void loaddbUserNamePassword(String encodingType) {
		log.info(">>" + "loaddbUserNamePassword" + "()");
		// Prepare File Path
		String dbInfoFile = CFG_FILES_PATH + File.separator + File.separator + "db_SEC.cfg";

		FileInputStream fis = null;
		InputStreamReader isr = null;
		String configData = null;
		StringTokenizer tokens;
		try {
			fis = new FileInputStream(dbInfoFile);
			isr = new InputStreamReader(fis);
			
			BufferedReader br = new BufferedReader(isr);
			// Only the first line is kept, for the single-line case below.
			String encryptedLine = br.readLine();
			br.close();
			// Boolean to check if db username and password are encrypted or not
			Boolean isEncrypted = false;

			List<String> fileStream = Files.readAllLines(new File(dbInfoFile).toPath());
			isEncrypted = (fileStream != null && fileStream.size() == 1) ? true : false;
			if (isEncrypted) {
				configData = EncryptDecrypt.decryptString(encryptedLine);
				tokens = new StringTokenizer(configData, "\n");
				dbUser = tokens.nextToken().trim();
				dbPassword = tokens.nextToken().trim();
			} else {
				dbUser = fileStream.get(0);
				dbPassword = fileStream.get(1);
			}

		} catch (FileNotFoundException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Could not locate db_SEC.cfg file." + sw.toString());
			System.exit(1);
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Could not locate db_SEC.cfg file." + sw.toString());
			System.exit(1);
		} catch (EncryptionException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Could not decrypt db_SEC.cfg file. " + sw.toString());
			System.exit(1);
		} finally


		{
			// Close failures are only printed and do not stop the run.
			try {
				if (isr != null)
					isr.close();
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		log.info("<<" + "loaddbUserNamePassword");
	}

	private static void encryptDecryptAllCfgFiles(String encoderType) {
		log.info(">>" + "encryptDecryptAllCfgFiles" + "()");
		// Files.walk descends into subdirectories, unlike the one-level listing in
		// copyAllCfgFiles, so nested .cfg files are processed too.
		try {
			// get all the files below CFG_FILES_PATH
			List<File> filesInFolder = Files.walk(Paths.get(CFG_FILES_PATH)).filter(Files::isRegularFile).map(Path::toFile)
					.collect(Collectors.toList());

			File mediaFile = null;
			for (File file : filesInFolder) {
				mediaFile = file;
				// only .cfg files are processed
				if (mediaFile != null && mediaFile.toString().endsWith(".cfg")) {
						encryptDecryptFile(encoderType, mediaFile.toString());
				}
			}
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Error occurred while loading cfg files present in <TEAMS_HOME>/bak/otmm-encryption."
					+ sw.toString());
			System.exit(1);
		}
		log.info("<<" + "encryptDecryptAllCfgFiles" + "()");
	}

	private static void encryptDecryptFile(String encodeType, String file) {
		log.info(">>" + "encryptDecryptFile" + "()");
		String encodeTypeArg = null;
		// main has already limited the mode to two values, so anything other than "Decrypt" here
		// means Encrypt and selects "ef".
		if (encodeType.equals("Decrypt"))
			encodeTypeArg = "df";
		else
			encodeTypeArg = "ef";

		log.info(encodeType + "ing data in " + file + " file.");
		try {
			// The return value is ignored. Only an EncryptionException signals failure, and it
			// ends the run at the first bad file, leaving earlier files already processed.
			EncryptDecryptWrapper.doEncryptDecrypt(encodeTypeArg, file);
			log.info("Sucessfully " + encodeType + "ed data in " + file + " file.");
		} catch (EncryptionException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Error occurred during " + encodeType + "ing data in " + file + " file." + sw.toString());
			System.exit(1);
		}
		log.info("<<" + "encryptDecryptFile" + "()");

	}

	private static void encryptDecryptAllPwdsinDB(String encodeType) {
		log.info(">>" + "encryptDecryptAllPwds" + "()");
		log.info("Decrypting all the passwords with old encryption key defined in class : " + (encoderType));
		encryptDecryptOTMMPwdInAMD(encodeType);

		log.info(">>" + "encryptDecryptAllPwds" + "()");
	}

	private static void encryptDecryptOTMMPwdInAMD(String encodeType) {
		log.info(">>" + "encryptDecryptOTMMPwdInAMD");

		String encodeTypeArg = null;
		// These mode strings differ from the file modes in encryptDecryptFile because this path
		// passes the data itself, not a file path, to the wrapper.
		if (encodeType.equals("Decrypt"))
			encodeTypeArg = "d";
		else
			encodeTypeArg = "e";
		Statement stmt = null;
		ResultSet rset = null;
		try {
			// Fetch the OTMM user passwords of all tenants
			stmt = connection.createStatement();
			// One row is read and then updated per tenant. Updates go through separate prepared
			// statements on the same connection while this result set is still open.
			String sqlQuery = "select TENANT_ID,SVALUE from AMD_TENANT_SETTINGS where SID = 'OTMM_USER_PASSWORD'";
			rset = stmt.executeQuery(sqlQuery);

			while (rset.next()) {
				int tenantId = rset.getInt("TENANT_ID");
				String origPwd = rset.getString("SVALUE");
				log.info(encodeType + "ing of  OTMM password in AMD with  TENANT_ID : " + tenantId);
				// encryptDecrypt exits the process on failure, so null here can come only from the
				// wrapper itself returning null, and that row is left unchanged.
				String cryptedPwd = encryptDecrypt(origPwd, encodeTypeArg);
				
				log.info(encodeType + "ion : of OTMM password in AMD was successful for TENANT_ID : " + tenantId);
				if (cryptedPwd != null) {
					String updateQuery = "update AMD_TENANT_SETTINGS set SVALUE = ?"
							+ " where SID=" + "'OTMM_USER_PASSWORD'" + " and TENANT_ID = ?";
					// The new value and tenant id are bound as parameters. Only the SID literal is
					// part of the SQL text.
					PreparedStatement prepStatement = connection.prepareStatement(updateQuery);
					prepStatement.setString(1, cryptedPwd);
					prepStatement.setInt(2, tenantId);
					int updatedRecords = prepStatement.executeUpdate();
					log.info("Updating of OTMM password in AMD is successful for TENANT_ID : " + tenantId
							+ " , updated records + " + updatedRecords);

					prepStatement.close();
				} else {
					log.info(
							"Updating of OTMM password in AMD is not successful as the crypted string not available");
				}
			}
		} catch (SQLException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("An error occurred while retrieving/updating data from AMD database." + sw.toString());
			System.exit(1);
		} finally {
			try {
				if (rset != null)
					rset.close();
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				log.error("Error occured while closing the resultset/statement" + e);
				e.printStackTrace();
			}
		}
		log.info("<<" + "encryptDecryptOTMMPwdInAMD");
	}

	private static String encryptDecrypt(String data, String encodeType) {
		log.info(">>" + "encryptDecrypt" + "()");
		String value=null;
		try {
			// Returns the wrapper's result as is. The failure path exits, so the later return is
			// reached only if exit does not end the thread.
			value = EncryptDecryptWrapper.doEncryptDecrypt(encodeType, data);
			return value;
		} catch (EncryptionException ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			log.error("Error occurred during encryption/decryption : '" + encodeType + "'." + sw.toString());
			System.exit(1);
		}
		log.info("<<" + "encryptDecrypt" + "()");
		return value;
	}

	private static void copyAllCfgFiles(File src, File dest, boolean isMove) {
		log.info(">>" + "copyAllCfgFiles" + "()");
		// The mkdirs result is only logged. If creation fails, the copy or move below throws
		// IOException and the run exits.
		if (!dest.exists()) {
			log.info("Destination Directory not exists: " + dest);
			boolean isCreated = dest.mkdirs();
			log.info("Destination Directory created: " + isCreated);
		}

		// Files.list reads only the first level of src, and the filter keeps names ending in
		// ".cfg".
		try {
			// only first levels of child folders and files
			List<Path> cfgFiles = Files.list(src.toPath()).filter(path -> path.toString().endsWith(".cfg"))
					.collect(Collectors.toList());

			for (Path sourcepath : cfgFiles) {

				// Each file is read fully even when moving, since the line count is needed only to
				// decide copying.
				List<String> fileStream = Files.readAllLines(sourcepath);
				if (isMove) {
					// Because the listing is one level deep, relativize yields just the file name,
					// so each file lands directly in dest, replacing any file with the same name.
					Files.move(sourcepath , dest.toPath().resolve(src.toPath().relativize(sourcepath)),
							StandardCopyOption.REPLACE_EXISTING);
				}else if(fileStream != null && fileStream.size() == 1 ? true : false) {
					Files.copy(sourcepath, dest.toPath().resolve(src.toPath().relativize(sourcepath)),
							StandardCopyOption.REPLACE_EXISTING);						
				}
			}
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			log.error("Could not locate files." + sw.toString());
			System.exit(1);
		}
		log.info("<<" + "copyAllCfgFiles" + "()");

	}
}
