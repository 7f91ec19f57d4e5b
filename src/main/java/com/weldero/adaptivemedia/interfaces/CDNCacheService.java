/*
 * Service contract for purging CDN content, by one URL or a list.
 */
package com.weldero.adaptivemedia.interfaces;

import java.util.List;

public interface CDNCacheService extends Service {
    public void purgeContent(String cdnUrl);

    Integer purge(List<String> urls);
}
