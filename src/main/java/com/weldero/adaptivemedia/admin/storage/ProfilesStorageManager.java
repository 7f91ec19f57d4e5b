/*
 * Stores and reads per-tenant image profiles and profile collections through plain JDBC on one
 * DataSource, reached through a single instance built at class load. Each method that changes data
 * takes its own connection, turns auto-commit off, runs its statements, commits and then calls
 * updateTenantData with the tenant id. On SQLException it rolls back, logs the stack trace and
 * rethrows. When SequenceUtil reports a HANA database, new ids come from named sequences and are
 * inserted explicitly; otherwise the database assigns them and they are read back as generated
 * keys. Collections link to profiles through rows in amd_profile_collection_values, written after
 * the collection row on insert and update, and loaded per collection by
 * getProfileCollectionValuesbyId on the caller's connection.
 */
package com.weldero.adaptivemedia.admin.storage;

import com.weldero.adaptivemedia.common.util.SequenceUtil;
import com.weldero.adaptivemedia.tranformation.ImageProfile;
import com.weldero.adaptivemedia.tranformation.ProfileCollection;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inherits updateTenantData from BaseTenantStorageManager; callers reach every method through the
 * one instance that getInstance returns.
 */
public class ProfilesStorageManager extends BaseTenantStorageManager
{
    Log                     log                                                  = LogFactory.getLog( ProfilesStorageManager.class );

    /**
     * Built during class initialization, so the constructor's DataSource lookup runs once, the
     * first time the class is used; if that lookup throws, class initialization fails and the
     * class cannot be used.
     */
    private static ProfilesStorageManager storageManager                          = new ProfilesStorageManager();
    /**
     * Assigned once by the constructor and shared by all methods; each call draws its own
     * connection from it and closes it before returning.
     */
    private DataSource      dataSource                                           = null;

    /**
     * Leaves profile_id to the database; addImageProfile names that column so the driver can
     * return the new value through getGeneratedKeys.
     */
    private static final String INSERT_IMAGE_PROFILE = "insert into amd_image_profiles(profile_name,profile_description,image_options,tenant_id) values(?,?,?,?)";
    /**
     * Same insert with profile_id bound explicitly as the first parameter, used when the id is
     * taken from AMD_IMAGE_PROFILE_ID_SEQ.
     */
    private static final String INSERT_IMAGE_PROFILE_HANA = "insert into amd_image_profiles(profile_id, profile_name,profile_description,image_options,tenant_id) values(?,?,?,?,?)";
    /**
     * Both WHERE columns must match, so an id that belongs to another tenant updates zero rows
     * instead of raising an error.
     */
    private static final String UPDATE_IMAGE_PROFILE = "update amd_image_profiles set profile_name=?, profile_description=? ,image_options=? where profile_id=? and tenant_id=?";
    private static final String RETRIEVE_ALL_IMAGE_PROFILES_BY_TENANT_ID = "select profile_id,profile_name,profile_description,image_options from amd_image_profiles where tenant_id=? order by profile_name asc";
    /**
     * Scoped by tenant like the update, so a foreign or unknown id deletes nothing and the call
     * still completes normally.
     */
    private static final String DELETE_IMAGE_PROFILE = "delete from amd_image_profiles where profile_id=? and tenant_id=?";
    /**
     * Records a tenant-to-profile link keyed by profile name, the same link that
     * GET_PROFILE_ID_BY_NAME joins on.
     */
    public static final String MAP_TENANT_IMAGE_PROFILES = "insert into amd_tenants_profiles_mapping(tenant_id,profile_name) values (?,?)";

    /**
     * Collection counterpart of INSERT_IMAGE_PROFILE: the id column is left to the database and
     * read back as a generated key.
     */
    private static final String INSERT_PROFILE_COLLECTION = "insert into amd_profile_collections(name,description,tenant_id) values(?,?,?)";
    /**
     * Used on HANA, where the collection id comes from AMD_PROFILE_COLLECTION_ID_SEQ and is bound
     * as the first parameter.
     */
    private static final String INSERT_PROFILE_COLLECTION_HANA = "insert into amd_profile_collections(id, name,description,tenant_id) values(?,?,?,?)";
    
    /**
     * One row per profile in a collection, linking the collection id to a profile id.
     */
    public static final String INSERT_PROFILE_COLLECTION_VALUES = "insert into amd_profile_collection_values(PROFILE_COLL_ID,PROFILE_ID) values(?,?)";
    /**
     * Changes only name and description; the linked profiles are rewritten separately by
     * updateProfileCollection.
     */
    private static final String UPDATE_PROFILE_COLLECTION = "update amd_profile_collections set name=?, description=? where id=? and tenant_id=?";
    public static final String GET_PROFILE_NAME_BY_ID = "select profile_name from amd_image_profiles where profile_id=?";
    /**
     * Yields an id only when the tenant has a mapping row carrying the same profile name; with no
     * mapping row the result is empty.
     */
    public static final String GET_PROFILE_ID_BY_NAME = "select ip.profile_id from amd_image_profiles ip, amd_tenants_profiles_mapping tip where tip.tenant_id=? and tip.profile_name = ip.profile_name and ip.profile_name=?";
    private static final String RETRIEVE_ALL_PROFILE_COLLECTIONS_BY_TENANT_ID = "select id,name,description from amd_profile_collections where tenant_id=? order by name asc";
    /**
     * Filters on the collection id alone, with no tenant condition, and inner-joins link rows to
     * profiles, so a link whose profile row no longer exists is left out of the result.
     */
    private static final String RETRIEVE_PROFILE_COLLECTION_VALUES_BY_PROFILE_COLL_ID = "select ip.profile_id,ip.profile_name,ip.profile_description,ip.image_options from amd_profile_collections pc, amd_profile_collection_values pcv, amd_image_profiles ip where pc.id = ? and pc.id = pcv.profile_coll_id and pcv.profile_id= ip.profile_id order by ip.profile_name asc";
    /**
     * Removes only the collection row matching both id and tenant.
     */
    private static final String DELETE_PROFILE_COLLECTION = "delete from amd_profile_collections where id=? and tenant_id=?";
    /**
     * Removes every link row of one collection in a single statement; updateProfileCollection runs
     * it before re-inserting the current list.
     */
    private static final String DELETE_PROFILE_COLLECTION_VALUES = "delete from amd_profile_collection_values where profile_coll_id = ?";
    public static final String MAP_TENANT_PROFILE_COLLECTIONS = "insert into amd_tenant_profile_col_mapping(tenant_id,profile_coll_name) values (?,?)";
    public static final String GET_PROFILE_COLL_NAME_BY_ID = "select name from amd_profile_collections where id=?";

    /**
     * Returns the instance created at class load; there is no lazy creation or locking here.
     */
    public static ProfilesStorageManager getInstance()
    {
        return storageManager;
    }

    /**
     * Private so that the static field holds the only instance.
     */
    private ProfilesStorageManager()
    {
        dataSource = ClientApplicationDataSource.getInstance().getDataSource();
    }

    /**
     * Builds a profile named DEFAULT and stores it for the tenant. The ${...} placeholders in the
     * option string are stored as literal text; no substitution happens here. Transactions,
     * failures and the tenant refresh are all handled by addImageProfile.
     */
    public void addDefaultImageProfile( int tenantId ) throws SQLException{
        log.trace( ">>addDefaultImageProfile" );

        ImageProfile profile = new ImageProfile();
        profile.setProfileName( "DEFAULT" );
        profile.setProfileDescription( "Parameterized profile for auto orient, resize, colorspace,density and format." );
        profile.setImageOptions( "-auto-orient -resize ${wd}x${ht} -colorspace ${clr} -density ${xdpi}x${ydpi} -format ${op}" );
        addImageProfile( profile, tenantId );

        log.trace( "<<addDefaultImageProfile" );
    }

    public void addImageProfile( ImageProfile profile, int tenantId ) throws SQLException
    {
        log.trace( ">>addImageProfile" );

        Connection conn = null;
        PreparedStatement imagePrflps = null;
        ResultSet rs = null;
        // Stays 0 when no id is obtained; it is only written into the log message below.
        Integer profileId = 0;

        String profileName = profile.getProfileName();

        try
        {
            conn = dataSource.getConnection();
            // With auto-commit off, the insert becomes permanent only at the commit below and can
            // still be undone by the rollback in the catch.
            conn.setAutoCommit( false );
            int isExecuted;
            // On HANA the id comes from a sequence instead of generated keys
            if (SequenceUtil.DB_TYPE == SequenceUtil.DatabaseType.HANA) {
                // The next value is read on this same connection. The int cast keeps the low 32
                // bits: a sequence value of 42 binds as 42, while values above 2147483647 would
                // wrap to negative numbers.
                long sequenceValue = SequenceUtil
                        .getNextValueInSequence("AMD_IMAGE_PROFILE_ID_SEQ", conn);
                

                profileId = (int) sequenceValue;
                imagePrflps = conn.prepareStatement(INSERT_IMAGE_PROFILE_HANA);
                log.debug( "Adding new Image profile : " );
                imagePrflps.setInt(1, (int) sequenceValue);
                imagePrflps.setString( 2, profileName );
                imagePrflps.setString( 3, profile.getProfileDescription() );
                imagePrflps.setString( 4, profile.getImageOptions() );
                imagePrflps.setInt( 5, tenantId );
                isExecuted = imagePrflps.executeUpdate();
                // Closed here and closed again in finally; a second close on a JDBC statement has
                // no effect.
                imagePrflps.close();
            } else {
            // Naming the key column tells the driver which generated value getGeneratedKeys should
            // return.
            String key[] = { "profile_id" };
            imagePrflps = conn.prepareStatement( INSERT_IMAGE_PROFILE, key );
            log.debug( "Adding new Image profile : " );
            imagePrflps.setString( 1, profileName );
            imagePrflps.setString( 2, profile.getProfileDescription() );
            // In this branch a null option string is written as an empty string; the HANA branch
            // above binds it as given.
            imagePrflps.setString( 3, profile.getImageOptions() != null ? profile.getImageOptions() : "" );
            imagePrflps.setInt( 4, tenantId );
            isExecuted = imagePrflps.executeUpdate();
            // Only the first key row is read; if the driver returns none, profileId keeps its
            // initial 0.
            rs = imagePrflps.getGeneratedKeys();
            if ( rs.next() )
            {
                profileId = rs.getInt( 1 );
            }
            }
            // executeUpdate returns the inserted row count; either outcome only picks a log line,
            // and the transaction is committed in both cases.
            if ( isExecuted == 1 )
            {
                log.info( "New image profile created with id : " + profileId + " and name : " + profileName );
            }
            else
            {
                log.info( "Failed to add image profile with profile id : " + profile.getProfileId() + " and name : " + profileName );
            }

            conn.commit();
            // Runs only after a successful commit; if it throws SQLException the catch below still
            // logs and rethrows it, but the insert is already committed by then.
            updateTenantData( tenantId );
        }
        catch ( SQLException e )
        {
            // A failed rollback is only logged, so the caller receives the original exception
            // rather than the rollback error.
            try
            {
                if ( conn != null )
                {
                    conn.rollback();
                }
            } catch ( SQLException e1 )
            {
                log.error( "Error rolling back transation" );
                log.error( e1.getMessage() );
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( sw.toString() );
            System.out.println( "Error occured while adding new image profile : " + profileName + "Exception:" + e );
            // The caller gets the original SQLException after it has been logged in full.
            throw e;
        }
        finally
        {
            // Each resource is closed in its own try, in the order result set, statement,
            // connection, so a failing close is logged without skipping the closes after it.
            try
            {
                if ( rs != null )
                {
                    rs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the resultset " + e );
            }
            try
            {
                if ( imagePrflps != null )
                {
                    imagePrflps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close connection " + e );
            }
        }

        // Reached only on the normal path; the catch rethrows before this line.
        log.trace( "<<addImageProfile" );
    }

    /**
     * Overwrites name, description and options of the row matching both profile id and tenant,
     * turning a null option string into an empty one. A count other than 1 only changes the log
     * line: the transaction is still committed and updateTenantData still runs.
     */
    public void updateImageProfile( ImageProfile profile, int tenantId ) throws SQLException
    {
        log.trace( ">>updateImageProfile" );

        Connection conn = null;
        PreparedStatement ps = null;

        try
        {
            conn = dataSource.getConnection();
            conn.setAutoCommit( false );

            ps = conn.prepareStatement( UPDATE_IMAGE_PROFILE );

            log.debug( "Updating image profile  : " + profile.getProfileName() );
            ps.setString( 1, profile.getProfileName() );
            ps.setString( 2, profile.getProfileDescription() );
            ps.setString( 3, profile.getImageOptions() != null ? profile.getImageOptions() : "" );
            ps.setInt( 4, profile.getProfileId() );
            ps.setInt( 5, tenantId );
            int result = ps.executeUpdate();
            if ( result == 1 )
            {
                log.info( "Sucessfully updated image profile with profile id : " + profile.getProfileId() );
            }
            else
            {
                log.info( "Failed to update image profile with profile id : " + profile.getProfileId() );
            }
            conn.commit();
            // Called only after the commit succeeded; an SQLException thrown here enters the catch
            // with the update already committed.
            updateTenantData( tenantId );
        }
        catch ( SQLException e )
        {
            // Rollback errors are logged and swallowed so the original exception is what
            // propagates.
            try
            {
                if ( conn != null )
                {
                    conn.rollback();
                }
            } catch ( SQLException e1 )
            {
                log.error( "Error rolling back transation" );
                log.error( e1.getMessage() );
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( sw.toString() );
            System.out.println( "Error occured while updating image profile with profile id : " + profile.getProfileId() + " " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( ps != null )
                {
                    ps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing connection " + e );
            }
        }

        log.trace( "<<updateImageProfile" );
    }

    /**
     * Deletes the profile row matching both ids inside its own transaction. A count of 0, such as
     * an unknown id or one owned by another tenant, is logged as a failure but still committed,
     * and updateTenantData still runs.
     */
    public void deleteImageProfile( int profileId, int tenantId ) throws SQLException
    {
        log.trace( ">>deleteImageProfile" );

        Connection conn = null;
        PreparedStatement ps = null;

        try
        {
            conn = dataSource.getConnection();
            conn.setAutoCommit( false );
            ps = conn.prepareStatement( DELETE_IMAGE_PROFILE );
            log.debug( "Deleting image profile with id  : " + profileId );
            ps.setInt( 1, profileId );
            ps.setInt( 2, tenantId );
            int isExecuted = ps.executeUpdate();
            if ( isExecuted == 1 )
            {
                log.info( "Successfully deleted image profile with id : " + profileId );
            }
            else
            {
                log.info( "Failed to delete image profile with id : " + profileId );
            }

            conn.commit();
            // Follows the commit, as in the other methods that change data.
            updateTenantData( tenantId );
        }
        catch ( SQLException e )
        {
            try
            {
                if ( conn != null )
                {
                    conn.rollback();
                }
            } catch ( SQLException e1 )
            {
                log.error( "Error rolling back transation" );
                log.error( e1.getMessage() );
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( sw.toString() );
            System.out.println( "Error occured while deleting image profile with profile id : " + profileId + " " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( ps != null )
                {
                    ps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing connection " + e );
            }
        }
        log.trace( "<<deleteImageProfile" );
    }

    /**
     * Reads the tenant's profiles sorted by name, with no transaction handling. It returns an
     * empty list, never null, when the tenant has none. Connection, statement and result set are
     * all closed in finally, also after a successful return, so the returned objects hold only
     * values already read from the rows.
     */
    public List<ImageProfile> retrieveAllImageProfilesByTenantId( int tenantId ) throws SQLException
    {
        log.trace( ">>retrieveAllImageProfilesByTenantId" );

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            conn = dataSource.getConnection();
            ps = conn.prepareStatement( RETRIEVE_ALL_IMAGE_PROFILES_BY_TENANT_ID );
            log.debug( "Retreiving list of image profiles available in  a tenant with tenantId  : " + tenantId );
            ps.setInt( 1, tenantId );
            rs = ps.executeQuery();
            List<ImageProfile> profileList = new ArrayList<ImageProfile>();

            while ( rs.next() )
            {
                ImageProfile profile = new ImageProfile();

                // Columns are read by position, matching the select order profile_id,
                // profile_name, profile_description, image_options.
                profile.setProfileId( rs.getInt( 1 ) );
                profile.setProfileName( rs.getString( 2 ) );
                profile.setProfileDescription( rs.getString( 3 ) );
                profile.setImageOptions( rs.getString( 4 ) );
                profileList.add( profile );
            }

            log.trace( "<<retrieveAllImageProfilesByTenantId" );
            return profileList;
        }
        catch ( SQLException e )
        {
            // No rollback is needed because this method only reads; it logs and rethrows.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( sw.toString() );
            System.out.println( "Error occured while retrieving list of image profiles available in  a tenant with tenantId  : " + tenantId + " " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( rs != null )
                {
                    rs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the resultset " + e );
            }
            try
            {
                if ( ps != null )
                {
                    ps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Error while closing the connection " + e );
            }
        }
    }

    /**
     * Inserts the collection row, then one link row per profile in the list, all in one
     * transaction committed at the end. On HANA the id comes from AMD_PROFILE_COLLECTION_ID_SEQ;
     * otherwise it is read back as a generated key.
     */
    public void addProfileCollection( ProfileCollection profileCollection, int tenantId ) throws SQLException
    {
        log.trace( ">>addProfileCollection" );

        Connection conn = null;
        PreparedStatement prfCollps = null;
        PreparedStatement prfCollValps = null;
        ResultSet prfIdRs = null;
        ResultSet rs = null;
        Integer profileCollId = 0;
        try
        {
            conn = dataSource.getConnection();
            conn.setAutoCommit( false );
            int isExecuted;
            // On HANA the id comes from a sequence instead of generated keys
            if (SequenceUtil.DB_TYPE == SequenceUtil.DatabaseType.HANA) {
                // Same narrowing as for image profiles: the long from the sequence is cast to int
                // and used both as the bound id and for the link rows.
                long sequenceValue = SequenceUtil
                        .getNextValueInSequence("AMD_PROFILE_COLLECTION_ID_SEQ", conn);
                

                profileCollId = (int) sequenceValue;
                prfCollps = conn.prepareStatement( INSERT_PROFILE_COLLECTION_HANA );
                log.debug( "Adding new profile collection : " );
                prfCollps.setInt(1, profileCollId );
                prfCollps.setString( 2, profileCollection.getName() );
                prfCollps.setString( 3, profileCollection.getDescription() );
                prfCollps.setInt( 4, tenantId );
                isExecuted = prfCollps.executeUpdate();
                prfCollps.close();
            } else {
            // Naming the id column lets getGeneratedKeys return the new collection id.
            String key[] = { "id" };
            prfCollps = conn.prepareStatement( INSERT_PROFILE_COLLECTION, key );
            log.debug( "Adding new profile collection : " );
            prfCollps.setString( 1, profileCollection.getName() );
            prfCollps.setString( 2, profileCollection.getDescription() );
            prfCollps.setInt( 3, tenantId );
            isExecuted = prfCollps.executeUpdate();
            // rs stays referenced so the finally block can close it.
            rs = prfCollps.getGeneratedKeys();
            if ( rs.next() )
            {
                profileCollId = rs.getInt( 1 );
            }
            prfCollps.close();
            }

            // The count only picks a log line; the method goes on to insert link rows either way.
            if ( isExecuted == 1 )
            {
                log.info( "New profile collection created with id : " + profileCollId );
            }
            else
            {
                log.info( "Failed to add profile collection with profile collection id : " + profileCollId );
            }

            int isExecutedVal;
            // Link rows are written only for a non-null, non-empty list; otherwise the collection
            // is committed with no linked profiles.
            if ( profileCollection.getProfilesList() != null && !profileCollection.getProfilesList().isEmpty() )
            {
                for ( ImageProfile profile : profileCollection.getProfilesList() )
                {
                    isExecutedVal = 0;
                    // A fresh statement is prepared and closed for every profile. Each row pairs
                    // the collection id with the profile's own id, so the profiles must already
                    // carry database ids: collection 12 with profiles 3 and 7 yields rows (12,3)
                    // and (12,7).
                    prfCollValps = conn.prepareStatement( INSERT_PROFILE_COLLECTION_VALUES );
                    prfCollValps.setInt( 1, profileCollId );
                    prfCollValps.setInt( 2, profile.getProfileId() );
                    log.debug( "Adding values for profile collection with id : " );
                    isExecutedVal = prfCollValps.executeUpdate();
                    prfCollValps.close();
                    if ( isExecutedVal == 1 )
                    {
                        log.info( "Profile collection value added with profile collection id : " + profileCollId + " and profie Id : " + profile.getProfileId() );
                    }
                    else
                    {
                        log.info( "Failed to add profile collection value with profile collection id : " + profileCollId + " and profie Id : " + profile.getProfileId() );
                    }
                    log.debug( "Added profile : " + profile.getProfileName() + " with profile collection Id : " + profileCollId );
                }
            }

            // The collection row and all its link rows commit together; an SQLException from any
            // link insert rolls all of them back.
            conn.commit();
            updateTenantData( tenantId );
        }
        catch ( SQLException e )
        {
            try
            {
                if ( conn != null )
                {
                    conn.rollback();
                }
            } catch ( SQLException e1 )
            {
                log.error( "Error rolling back transation" );
                log.error( e1.getMessage() );
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( sw.toString() );
            System.out.println( "Error occured while adding new profile collection : " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( prfCollps != null )
                {
                    prfCollps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( prfCollValps != null )
                {
                    prfCollValps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( rs != null )
                {
                    rs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( prfIdRs != null )
                {
                    prfIdRs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the connection " + e );
            }
        }

        log.trace( "<<addProfileCollection" );
    }

    /**
     * Replaces a collection inside one transaction in three steps: update the collection row
     * scoped by tenant, delete all its link rows, then insert one row per profile in the given
     * list.
     */
    public void updateProfileCollection( ProfileCollection profileCollection, int tenantId ) throws SQLException
    {
        log.trace( ">>updateProfileCollection" );

        Connection conn = null;
        PreparedStatement prfCollps = null;
        PreparedStatement prfCollValps = null;
        PreparedStatement deletePs = null;

        // The same id drives the tenant-scoped update and the link-row delete and inserts below.
        int profileCollectionId = profileCollection.getId();

        try
        {
            conn = dataSource.getConnection();
            conn.setAutoCommit( false );
            prfCollps = conn.prepareStatement( UPDATE_PROFILE_COLLECTION );

            log.debug( "Updating profile collection : " + profileCollectionId );
            prfCollps.setString(1, profileCollection.getName());
            prfCollps.setString(2, profileCollection.getDescription());
            prfCollps.setInt(3, profileCollectionId);
            prfCollps.setInt(4, tenantId);

            int result = prfCollps.executeUpdate();
            if ( result == 1 )
            {
                log.info( "Sucessfully updated profile collection with profile collection id : " + profileCollectionId );
            }
            else
            {
                log.info( "Failed to update profile collection with profile collection id : " + profileCollectionId );
                // When no row matches id and tenant, the transaction is rolled back and the method
                // returns before touching link rows or calling updateTenantData; the finally block
                // still closes the statement and connection.
                conn.rollback();
                log.trace( "<<updateProfileCollection" );
                return;
            }

            // Reached only after the tenant-scoped update matched a row, which keeps this id-only
            // delete from touching another tenant's collection.
            deletePs = conn.prepareStatement( DELETE_PROFILE_COLLECTION_VALUES );
            log.debug( "Deleting profile collection values with id  : " + profileCollection.getId() );
            deletePs.setInt( 1, profileCollection.getId() );
            int isExecuted = deletePs.executeUpdate();
            // The count is the number of link rows removed, for example 3 for a collection that
            // had three profiles; it only selects a debug message and never stops the update.
            if ( isExecuted == 1 )
            {
                log.debug( "Successfully deleted existing profile collections : " + profileCollection.getId() + "." );
            }
            else
            {
                log.debug( "Failed to delete existing profile collections with id : " + profileCollection.getId() + "." );
            }

            // Prepared once and rebound for each profile in the loop below.
            prfCollValps = conn.prepareStatement( INSERT_PROFILE_COLLECTION_VALUES );
            log.debug( "Updating profile collection values : " + profileCollection.getId() );

            // With a null or empty list, the links deleted above are not replaced, so the
            // committed collection has no profiles.
            if ( profileCollection.getProfilesList() != null && profileCollection.getProfilesList().size() > 0 )
            {
                for ( ImageProfile profile : profileCollection.getProfilesList() )
                {
                    prfCollValps.setInt(1, profileCollection.getId());
                    prfCollValps.setInt(2, profile.getProfileId());
                    int valResult = prfCollValps.executeUpdate();
                    if ( valResult == 1 )
                    {
                        log.debug( "Sucessfully updated profile collection values with profile collection id : " + profileCollectionId + " and profile id : " + profile.getProfileId() );
                    }
                    else
                    {
                        log.debug( "Failed to update profile collection values with profile collection id : " + profileCollectionId );
                    }
                }
            }
            else
            {
                log.info( "Profile collection values doesnot required to be updated." );
            }

            // The rename, the deletion and the re-inserts commit as one unit; a failure in any of
            // them restores the previous name and links.
            conn.commit();
            updateTenantData( tenantId );
        }
        catch ( SQLException e )
        {
            try
            {
                if ( conn != null )
                {
                    conn.rollback();
                }
            } catch ( SQLException e1 )
            {
                log.error( "Error rolling back transation" );
                log.error( e1.getMessage() );
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( "Error occured while updating profile collection with profile collection id : " + profileCollectionId + " " + sw.toString() );
            System.out.println( "Error occured while updating profile collection with profile collection id : " + profileCollectionId + " " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( prfCollps != null )
                {
                    prfCollps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "unable close the statement object " + e );
            }
            try
            {
                if ( prfCollValps != null )
                {
                    prfCollValps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( deletePs != null )
                {
                    deletePs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the connection" + e );
            }
        }
        log.trace( "<<updateProfileCollection" );
    }

    /**
     * Deletes the collection row matching both id and tenant inside its own transaction; this
     * method issues no statement against amd_profile_collection_values. A count other than 1 only
     * changes the log line, and the deletion is still committed.
     */
    public void deleteProfileCollection( int profileCollId, int tenantId ) throws SQLException
    {
        log.trace( ">>deleteProfileCollection" );

        Connection conn = null;
        PreparedStatement ps = null;
        try
        {
            conn = dataSource.getConnection();
            conn.setAutoCommit( false );
            ps = conn.prepareStatement( DELETE_PROFILE_COLLECTION );
            log.debug( "Deleting profile collection with Id  : " + profileCollId );
            ps.setInt( 1, profileCollId );
            ps.setInt( 2, tenantId );
            int isExecuted = ps.executeUpdate();

            if ( isExecuted == 1 )
            {
                log.info( "Successfully deleted profile collection with id : " + profileCollId );
            }
            else
            {
                log.info( "Failed to delete profile collection with id : " + profileCollId );
            }
            conn.commit();
            // As in the other methods, the tenant data is updated only once the commit has
            // succeeded.
            updateTenantData( tenantId );
        }
        catch ( SQLException e )
        {
            try
            {
                if ( conn != null )
                {
                    conn.rollback();
                }
            } catch ( SQLException e1 )
            {
                log.error( "Error rolling back transation" );
                log.error( e1.getMessage() );
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( "Error occured while deleting profile collection  with profile collection id : " + profileCollId + " " + sw.toString() );
            System.out.println( "Error occured while deleting profile collection  with profile collection id : " + profileCollId + " " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( ps != null )
                {
                    ps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing the prepared statement" + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing the database connection" + e );
            }
        }
        log.trace( "<<deleteProfileCollection" );
    }

    /**
     * Builds each collection with its profiles by running the per-collection query on the same
     * connection while the outer result set is still open, so the driver must allow two open
     * result sets on one connection. One extra query runs per collection row.
     */
    public List<ProfileCollection> retrieveAllProfileCollectionsByTenantId( int tenantId ) throws SQLException
    {
        log.trace( ">>retrieveAllProfileCollectionsByTenantId" );

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            conn = dataSource.getConnection();

            // Set explicitly, so neither the outer query nor the nested ones run inside a manual
            // transaction.
            conn.setAutoCommit( true );
            ps = conn.prepareStatement( RETRIEVE_ALL_PROFILE_COLLECTIONS_BY_TENANT_ID );
            log.debug( "Retrieving list of profile collections for a particular tenant with tenant id  : " + tenantId );
            ps.setInt( 1, tenantId );
            rs = ps.executeQuery();

            List<ProfileCollection> profileCollectionList = new ArrayList<ProfileCollection>();
            while ( rs.next() )
            {
                ProfileCollection profileCollection = new ProfileCollection();
                List<ImageProfile> profilesList = new ArrayList<ImageProfile>();
                // Columns are read by name here, whereas the nested query reads them by position.
                int pcId = rs.getInt( "id" );
                profileCollection.setId( pcId );
                profileCollection.setName( rs.getString( "name" ) );
                profileCollection.setDescription( rs.getString( "description" ) );
                // The caller keeps ownership of conn, so the nested call never closes it and the
                // loop can keep using it.
                profilesList = getProfileCollectionValuesbyId( pcId,
                        conn );
                profileCollection.setProfilesList( profilesList );
                profileCollectionList.add( profileCollection );
            }

            log.trace( "<<retrieveAllProfileCollectionsByTenantId" );
            return profileCollectionList;
        }
        catch ( SQLException e )
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter( sw );
            e.printStackTrace( pw );
            log.error( "Error occured while retreiving list of profile collection details for particular tenant with tenant id  : " + tenantId + " " + sw.toString() );
            System.out.println( "Error occured while retreiving list of profile collection details for particular tenant with tenant id  : " + tenantId + " " + e );
            throw e;
        }
        finally
        {
            try
            {
                if ( rs != null )
                {
                    rs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing the resultset " + e );
            }
            try
            {
                if ( ps != null )
                {
                    ps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing the prepared statement " + e );
            }
            try
            {
                if ( conn != null )
                {
                    conn.close();
                }
            } catch ( SQLException e )
            {
                log.error( "An error occured while closing the database connection " + e );
            }
        }
    }

    /**
     * Uses the caller's connection and never closes it; only its own statement and result set are
     * closed. There is no catch, so an SQLException goes straight to the caller once the finally
     * block has run. Rows come back sorted by profile name, and an unknown id or a collection
     * without links gives an empty list.
     */
    public List<ImageProfile> getProfileCollectionValuesbyId( int profileCollId, Connection conn ) throws SQLException
    {
        log.trace( ">>getProfileCollectionValuesbyId" );

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = conn.prepareStatement( RETRIEVE_PROFILE_COLLECTION_VALUES_BY_PROFILE_COLL_ID );
            log.debug( "Retrieving profile collection values with profile collection id : " + profileCollId );
            ps.setInt( 1, profileCollId );
            rs = ps.executeQuery();

            List<ImageProfile> profilesList = new ArrayList<ImageProfile>();
            ImageProfile profile = null;

            while ( rs.next() )
            {
                profile = new ImageProfile();
                // Positions follow the select list, so the fields read here match those filled by
                // retrieveAllImageProfilesByTenantId.
                profile.setProfileId( rs.getInt( 1 ) );
                profile.setProfileName( rs.getString( 2 ) );
                profile.setProfileDescription( rs.getString( 3 ) );
                profile.setImageOptions( rs.getString( 4 ) );
                profilesList.add( profile );
            }

            log.trace( "<<getProfileCollectionValuesbyId" );
            return profilesList;
        }
        finally
        {
            // Closing only the result set and the statement leaves the shared connection open for
            // the caller's outer loop.
            try
            {
                if ( rs != null )
                {
                    rs.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the resultset " + e );
            }
            try
            {
                if ( ps != null )
                {
                    ps.close();
                }
            } catch ( SQLException e )
            {
                log.error( "Unable to close the prepared statement " + e );
            }
        }
    }
}
