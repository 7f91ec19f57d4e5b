package com.weldero.adaptivemedia.services.impl;

import com.weldero.adaptivemedia.common.Tenant;
import com.weldero.adaptivemedia.interfaces.BaseTenantService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageManagerService;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObject;
import com.weldero.adaptivemedia.interfaces.RenditionStorageObjectId;
import com.weldero.adaptivemedia.utils.DeliveryServiceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores renditions as plain files at the path that DeliveryServiceUtils builds from the tenant's
 * rendition root, repository root, storage id and content type.
 */
public class FileSystemRenditionStorageService extends BaseTenantService implements RenditionStorageManagerService {

	public FileSystemRenditionStorageService(Tenant tenant){
		super(tenant);
	}
	
	private static Log log = LogFactory.getLog(FileSystemRenditionStorageService.class);


	
	@Override
	public RenditionStorageObject getRenditionStorageObject(final RenditionStorageObjectId id, RenditionStorageObject.RenditionObjectDataSource dataSource, String contentType) throws IOException {
		
        log.debug(">>getRenditionStorageObject");
		
        String filePath = DeliveryServiceUtils.getRenditionFileFromID(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot(), id, contentType);
		
		/*
		 *  If file does not exist or if repository directory is null, then return null
		 */
		if (filePath == null) {
			return null;
		}
		final File file = new File(filePath);
		
		// A rendition that is not on disk yields null rather than an empty object, so callers must
		// check for null before using the result.
		if (!file.exists()) {
			return null;
		}
		
		final RenditionStorageObject storageObject = new RenditionStorageObject();
		// Any data source other than INPUTSTREAM or BYTE_ARRAY, null included, leaves NO_CONTENT
		// set while length, name and date are still filled in.
		storageObject.setDataSource(RenditionStorageObject.RenditionObjectDataSource.NO_CONTENT);
		
		if (file.exists()) {
			
			if (RenditionStorageObject.RenditionObjectDataSource.INPUTSTREAM.equals(dataSource)) {
				storageObject.setDataSource(RenditionStorageObject.RenditionObjectDataSource.INPUTSTREAM);
				// The stream is opened here and handed to the caller, who must close it or the
				// file handle stays open.
				storageObject.setContentAsStream(Files.newInputStream(file.toPath()));
			} else if (RenditionStorageObject.RenditionObjectDataSource.BYTE_ARRAY.equals(dataSource)) {
				storageObject.setDataSource(RenditionStorageObject.RenditionObjectDataSource.BYTE_ARRAY);
				// The whole file is read into memory, so this suits only renditions small enough
				// to fit in the heap.
				storageObject.setContentBytes(Files.readAllBytes(file.toPath()));
			}
			
			storageObject.setLength(file.length());
			
			storageObject.setId(id);
			
			storageObject.setName(file.getName());
			storageObject.setLastModified(new Date(file.lastModified()));
		}
		
		log.debug("<<getRenditionStorageObject");
		return storageObject;
	}

	@Override
	public void storeRenditionObject(RenditionStorageObject storageObject, String contentType) throws IOException {

		log.debug(">>storeRenditionObject");
		
		RenditionStorageObjectId id = storageObject.getId();
		String filePath = DeliveryServiceUtils.getRenditionFileFromID(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot(), id, contentType);
		// A new object goes where the look-up finds it: a rendition under its rendition id, an
		// original under its name in the content folder.
		if (filePath == null) {
			filePath = id.getRenditionId() != null
					? id.getDirectoryForRendition(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot()) + "/" + id.getRenditionId()
					: id.getDirectoryForContent(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot(), contentType) + "/" + storageObject.getName();
		}
		
		final File file = new File(filePath);
		// Parent folders are created on the first store for an asset; the result of mkdirs is
		// ignored, so a failure shows up only when the file is opened.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
        // Storing with any other data source writes nothing and returns with no error.
        if (RenditionStorageObject.RenditionObjectDataSource.BYTE_ARRAY.equals(storageObject.getDataSource())) {
		    try (FileOutputStream fos = new FileOutputStream(file)) {
		        fos.write(storageObject.getContentBytes());
		    }
        } else if (RenditionStorageObject.RenditionObjectDataSource.INPUTSTREAM.equals(storageObject.getDataSource())) {
        	Path path = file.toPath();
        	// An existing rendition is replaced, as in the byte-array branch.
        	Files.copy(storageObject.getContentAsStream(), path, StandardCopyOption.REPLACE_EXISTING);
        }
        log.debug("<<storeRenditionObject");
	}

	@Override
	public boolean deleteRenditionObject(RenditionStorageObjectId id, String contentType) {

        log.debug(">>deleteRenditionObject");
		
		String filePath = DeliveryServiceUtils.getRenditionFileFromID(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot(), id, contentType);
		
		/*
		 *  If the repository directory is null, there is nothing to delete
		 */
		if (filePath == null) {
			log.debug("File path is null, nothing to delete for id : " + id);
			log.debug("<<deleteRenditionObject");
			return false;
		}
		final File rendDir = new File(filePath);
		log.debug("<<deleteRenditionObject");
		// Returns false both when the file is missing and when File.delete fails.
		return rendDir.delete();
	}

	@Override
	public boolean deleteAllRenditionObjects(RenditionStorageObjectId id) {

		log.debug(">>deleteAllRenditionObjects");
			
		String filePath = id.getDirectoryForRendition(tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot());
			
		/*
		 *  If the repository directory is null, there is nothing to delete
		 */
			
		if (filePath == null) {
			log.warn("No objects found for deletion for the given id : " + id);
			return false;
		}
		final File rendDir = new File(filePath);
		log.debug("Deleting renditions for the id :" + id + " from location : " + filePath);
		// Delete all files under the root directory.
		if (rendDir.listFiles() != null) {
			// iterate through all the files and delete each
			for (final File file : rendDir.listFiles()) {
				int retryCount = 0; 
				if (!file.isDirectory()) {
					// If the file is a file, just delete it. FORCE DELETE THEM.
					// Retry a limited number of times until it is deleted.
					while (retryCount < 5) {
						FileDeleteStrategy.FORCE.deleteQuietly(file);
						log.debug("Deleted file " + file.getName());
						if (!file.exists()) {
							break;
						} else {
							// file not deleted - sleep briefly and then try deleting
							try {
								Thread.sleep(100);
							} catch (final InterruptedException ex) {
								// do nothing - this is deliberate
							}
						}
						retryCount = retryCount + 1;
					}

					// After deleting if the file still exists - mark it to delete on exit.
					if (file.exists()) {
						// A file that is still locked is left for the JVM to remove at shutdown.
						file.deleteOnExit();
					}
				}
			}
		}
		String renditionDirectory = id.getDirectoryForRendition(
				tenant.getRenditionRepositoryRoot(), tenant.getRepositoryRoot());
		// If its not a smart cropped image rendition, then delete it
		// from predetermined locations
		if (!id.isSmartCrop()) {
			    log.debug("Deleted original renditions for the id :" + id);
				filePath = renditionDirectory + "/"
						+ "original";
				deleteFiles(filePath);
				
				log.debug("Deleted preview renditions for the id :" + id);
				filePath = renditionDirectory + "/"
						+ "preview";
				deleteFiles(filePath);
				
				log.debug("Deleted thumbnail renditions for the id :" + id);
				filePath = renditionDirectory + "/"
						+ "thumbnail";
				deleteFiles(filePath);

				log.debug("Deleted rollover renditions for the id :" + id);
				filePath = renditionDirectory + "/"
						+ "rollover";
				deleteFiles(filePath);

				log.debug("Deleted thumbnail and play renditions for the id :" + id);
				filePath = renditionDirectory + "/"
						+ "tnplay";
				deleteFiles(filePath);
		}
		
		// Smart crop renditions live directly under the rendition directory
		if (id.isSmartCrop()) {
			log.debug("Deleting smart crop renditions for the id :" + id);
			filePath = renditionDirectory;
			// For smart crops the rendition folder itself is cleared and then removed.
			deleteFiles(filePath);
		}
		
		//Delete upwards towards the repository root while the directories are empty

		File parent = new File(rendDir.getPath());
		boolean isParentDeleted = false;
		// Stops at a folder named like the repository root, at a folder that is not empty, or at a
		// path that cannot be listed. Only the name is compared, not the full path.
		while (!tenant.getRepositoryRoot().equals(parent.getName())
				&& parent.list()!=null && parent.list().length<=0) {
			isParentDeleted = parent.delete();
			// getParent returns null at the file-system root, and new File(null) would then throw
			// NullPointerException.
			parent = new File(parent.getParent());
		}
		log.debug("<<deleteAllRenditionObjects");
		return isParentDeleted;
	}

	/**
	 * Force-deletes the files directly under filePath, then tries to remove the folder itself.
	 * rendDir.delete fails quietly while any subfolder remains.
	 */
	private void deleteFiles(String  filePath){
		
		final File rendDir = new File(filePath);
		if(rendDir.exists()){
		log.debug("Deleting files under the location : " + filePath);

		if (rendDir.listFiles() != null) {
			// iterate through all the files and delete each
			for (final File file : rendDir.listFiles()) {
				int retryCount = 0; 
				// Inside a folder whose path ends in smartcrop, subfolders are deleted as well;
				// FORCE deletes them recursively.
				if (!file.isDirectory()
						|| file.getParent().endsWith("smartcrop")) {
					// If the file is a file, just delete it. FORCE DELETE THEM.
					// Retry a limited number of times until it is deleted.
					while (retryCount < 5) {
						FileDeleteStrategy.FORCE.deleteQuietly(file);
						log.debug("Deleted file " + file.getName());
						if (!file.exists()) {
							break;
						} else {
							// file not deleted - sleep briefly and then try
							// deleting
							try {
								Thread.sleep(100);
							} catch (final InterruptedException ex) {
								// do nothing - this is deliberate
							}
						}
						retryCount = retryCount + 1;
					}

					// After deleting if the file still exists - mark it to
					// delete on exit.
					if (file.exists()) {
						file.deleteOnExit();
					}
				}
			}
		}
			//Delete the root directory
			rendDir.delete();
		}
	}

}
