package com.weldero.adaptivemedia.common;

/**
 * Columns of AMD_TENANTS shared by the cached tenant and the admin tenant detail. The host may
 * hold a comma-separated list of virtual hosts.
 */
public class BaseTenant {

    /**
     * Integer, so the id is null until it is set, rather than reading as zero.
     */
    private Integer id;
    private String name;
    private String desc;
    private String host;
    /**
     * CleanupTest combines this with the tenant's rendition repository root to find a rendition's
     * directory on disk.
     */
    private String repositoryRoot;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRepositoryRoot() {
        return repositoryRoot;
    }

    public void setRepositoryRoot(String repositoryRoot) {
        this.repositoryRoot = repositoryRoot;
    }
}
