/*
 * Contract for creating a DataSource from connection properties and a map of URL attributes,
 * labelled by name(); creation may throw any Exception.
 */
package com.zaltazo.db233.manager.createDataSource;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

public interface DataSourceCreateStrategy {

    String name();

    DataSource create(Properties connProperties, Map<String, String> encodeUrlAttr) throws Exception;

}
