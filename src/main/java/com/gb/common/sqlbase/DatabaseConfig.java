/*
 * Holds the connection and pool settings for one database. The settings are loaded from a section
 * of an IniWork file or set through setters, and setProperties writes them back as flat
 * "Database::Name" entries in a Properties object. Fixed fields come first, then any number of
 * numbered "PropertyN" entries. Each numbered entry is parsed into an Entry key/value pair. The
 * pool size and acquire timeout fall back to 500 and 10000 in both constructors, through init.
 */
package com.gb.common.sqlbase;

import com.gb.common.IniWork;
import com.gb.common.PWDUtils;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class DatabaseConfig  {

    public static final String DATABASE_SECTIONNAME = "Database";

    private static final String DATABASE_DRIVER_NAME = "Driver";
    private static final String DATABASE_URL_NAME = "Url";
    private static final String DATABASE_BASE_NAME = "Base";
    private static final String DATABASE_HOST_NAME = "Host";
    private static final String DATABASE_PASSWORD_NAME = "Password";
    private static final String DATABASE_PORT_NAME = "Port";
    private static final String DATABASE_USER_NAME = "User";
    private static final String DATABASE_PROPERTY_NAME = "Property";
    private static final String DATABASE_MAX_POOLSIZE = "MaxPoolSize";
    private static final String DATABASE_POOL_ACQUIRE_TIMEOUT = "PoolAcquireTimeout";

    public DatabaseConfig() {init();}

    public DatabaseConfig(IniWork iw) {this(iw, DATABASE_SECTIONNAME);}

    /**
     * init runs first so that _property already exists before the loop adds to it, and so that
     * every field has a value.
     */
    public DatabaseConfig(IniWork iw, String sectionName) {
        // Set the defaults.
        init();

        _driver = iw.getStringProperties(sectionName,DATABASE_DRIVER_NAME);
        _url = iw.getStringProperties(sectionName,DATABASE_URL_NAME);
        _base = iw.getStringProperties(sectionName,DATABASE_BASE_NAME);
        _host = iw.getStringProperties(sectionName,DATABASE_HOST_NAME);
        // The password is stored as returned by PWDUtils.decryptPwd.
        _password = PWDUtils.decryptPwd(iw.getStringProperties(sectionName,DATABASE_PASSWORD_NAME));

        _port = iw.getIntProperties(sectionName,DATABASE_PORT_NAME);
        _user = iw.getStringProperties(sectionName,DATABASE_USER_NAME);
        _maxPoolSize = iw.getIntProperties(sectionName,DATABASE_MAX_POOLSIZE,500);
        _poolAcquireTimeout = iw.getIntProperties(sectionName,DATABASE_POOL_ACQUIRE_TIMEOUT,10000);

        // Read the additional properties.
        int i = 0;
        // Reads Property0, Property1 and so on, and stops at the first index that is missing. If
        // Property0 and Property2 exist but Property1 does not, only Property0 is read.
        while (iw.isPropertyExists(sectionName,DATABASE_PROPERTY_NAME + String.valueOf(i))) {
            _property.add(new Entry(iw.getStringProperties(sectionName,DATABASE_PROPERTY_NAME + String.valueOf(i))));
            ++i;
        }
    }

    /**
     * Keys always go under DATABASE_SECTIONNAME, whatever section the constructor read. A null
     * driver is written as an empty string, and the default port becomes "Database::Port" = "-1".
     */
    public void setProperties(Properties prop) {
        setProperty(prop,DATABASE_DRIVER_NAME,_driver);
        setProperty(prop,DATABASE_URL_NAME,_url);
        setProperty(prop,DATABASE_BASE_NAME,_base);
        setProperty(prop,DATABASE_HOST_NAME,_host);
        setProperty(prop,DATABASE_PASSWORD_NAME,PWDUtils.obfuscate(_password));
        setProperty(prop,DATABASE_PORT_NAME,"" + _port);
        setProperty(prop,DATABASE_USER_NAME,_user);
        setProperty(prop,DATABASE_MAX_POOLSIZE,"" + _maxPoolSize);
        setProperty(prop,DATABASE_POOL_ACQUIRE_TIMEOUT,"" + _poolAcquireTimeout);

        // Write the additional properties.
        for (int i = 0; i < _property.size(); ++i) {
            Entry e = _property.elementAt(i);
            // The index i keeps Property numbering dense from 0, even after insertProperty or
            // removeProperty. An Entry parsed from "opt" is written back as "opt=".
            setProperty(prop,DATABASE_PROPERTY_NAME + i,e.key + "=" + e.value);
        }
    }

    private void setProperty(Properties prop, String propName, String propValue) {
        if (propValue == null) propValue = "";
        prop.setProperty(constructPN(DATABASE_SECTIONNAME,propName),propValue);
    }

    /**
     * Joins section and property with "::", so ("Database", "Url") gives "Database::Url".
     */
    public static String constructPN(String section, String prop) { return section + "::" + prop; }

    public String getDriver() { return _driver ; }
    public void setDriver(String val) { _driver = val; }
    public String getUrl() { return _url ; }
    public void setUrl(String val) { _url = val; }
    public String getBase() { return _base ; }
    public void setBase(String val) { _base = val; }
    public String getHost() { return _host ; }
    public void setHost(String val) { _host = val; }
    public String getPassword() { return _password ; }
    public void setPassword(String val) { _password = val; }
    public int getPort() { return _port ; }
    public void setPort(int val) { _port = val; }
    public String getUser() { return _user ; }
    public void setUser(String val) { _user = val; }
    public int getPropertyCount() { return _property.size(); }
    public Entry getProperty(int idx) { return _property.elementAt(idx); }
    public void addProperty(Entry val) { _property.add(val); }
    public void insertProperty(int idx, Entry val) { _property.add(idx,val); }
    public Entry removeProperty(int idx) { return _property.remove(idx); }
    public Iterator<Entry> getPropertyIterator() { return _property.iterator(); }
    public int getMaxPoolSize() { return _maxPoolSize; }
    public void setMaxPoolSize(int maxPoolSize) { this._maxPoolSize = maxPoolSize; }
    public int getPoolAcquireTimeout() { return _poolAcquireTimeout; }
    public void setPoolAcquireTimeout(int poolAcquireTimeout) { this._poolAcquireTimeout = poolAcquireTimeout;}

    /**
     * Pool size and acquire timeout get the same defaults as the ini constructor's fallbacks.
     */
    public void init() {
        // Driver starts as null while the other strings start empty, and port -1 marks an unset
        // port.
        _driver = null;
        _url = "";
        _base = "";
        _host = "";
        _password = "";
        _port = -1;
        _user = "";
        _property = new Vector<Entry>();
        _maxPoolSize = 500;
        _poolAcquireTimeout = 10000;
    }

    /**
     * Splits a "key=value" string at its first '=' and trims both sides. " a = b=c " gives key "a"
     * and value "b=c". Input with no '=' keeps the whole string, untrimmed, as the key, with an
     * empty value.
     */
    public static class Entry {
        public Entry(String keyValue) {
            int idx = keyValue.indexOf('=');
            if (idx == -1) {
                key = keyValue;
                value = "";
            } else {
                key = keyValue.substring(0,idx).trim();
                value = keyValue.substring(idx + 1).trim();
            }
        }
        public String getKey() {return key;}
        public String getValue() {return value;}

        String key;
        String value;
    }

    String _driver;
    String _url;
    String _base;
    String _host;
    String _password;
    int _port;
    String _user;
    Vector<Entry> _property;
    int _maxPoolSize;
    int _poolAcquireTimeout;
}
