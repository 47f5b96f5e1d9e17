/*
 * Caches one c3p0 pooled data source for each combination of URL, user and password, and hands it
 * to SqlServer.connect. The first request for a combination creates and configures the pool, and
 * later requests reuse it. findDataSource is synchronized, so two concurrent first requests cannot
 * build two pools for one key.
 */
package com.gb.common.sqlbase;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerPoolManager {
    static final Logger _logger = LoggerFactory.getLogger(SqlServerPoolManager.class);

    Hashtable<String, ComboPooledDataSource> x_dataSources = new Hashtable<String, ComboPooledDataSource>();
    
    public synchronized ComboPooledDataSource findDataSource(String url, SqlServer serv, DatabaseConfig cfg) throws Exception
    {
        // For example, URL jdbc:x with user u and password p gives the key jdbc:x::u::p, so the
        // same URL with another user gets its own pool.
        String hashString = url + "::" + cfg.getUser() + "::" + cfg.getPassword();
        ComboPooledDataSource ret = x_dataSources.get(hashString);
        if (ret != null) {
            _logger.debug("Busy connections: {}, Idle connections: {}", ret.getNumBusyConnections(), ret.getNumIdleConnections());
            return ret;
        }
        ret = new ComboPooledDataSource();
        ret.setDriverClass(serv.getDriverClassName());
        ret.setJdbcUrl(url);
        // Keeps at least five connections and acquires five at a time, up to the configured
        // maximum; a checkout waits at most the configured timeout in milliseconds, and 0 means it
        // waits without limit.
        ret.setMinPoolSize(5);
        ret.setAcquireIncrement(5);
        ret.setMaxPoolSize(cfg.getMaxPoolSize());
        ret.setCheckoutTimeout(cfg.getPoolAcquireTimeout());
        // Null or empty credentials are not passed to the pool at all.
        if (cfg.getUser() != null && cfg.getUser().length() > 0) {
            ret.setUser(cfg.getUser());
        }
        if (cfg.getPassword() != null && cfg.getPassword().length() > 0) {
            ret.setPassword(cfg.getPassword());
        }
        // Cached only once fully configured, so a failure above leaves no half-set pool behind.
        x_dataSources.put(hashString, ret);
        
        return ret;
    }
}
