/*
 * Builds the application's pooled DataSource with HikariCP. The URL, user name and password come
 * from properties in encrypted form and are decrypted with AESUtils before use, while the driver
 * class and pool sizes are used as read. A second bean runs Spring Boot's SQL script initializer
 * against that pool.
 */
package com.evvirio.commons.jdbc;

import com.evvirio.commons.encoder.AESUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.init.DataSourceScriptDatabaseInitializer;
import org.springframework.boot.sql.init.DatabaseInitializationSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConfiguration {

    private Logger logger = LogManager.getLogger(DataSourceConfiguration.class);

    /**
     * Holds the still-encrypted text, so the debug lines log it before decryption.
     */
    @Value("${commons.datasource.url}")
    private String url;

    @Value("${commons.datasource.username}")
    private String username;

    @Value("${commons.datasource.checkSum}")
    private String password;

    @Value("${commons.datasource.driverClassName}")
    private String driverClassName;
 
    /**
     * Pool sizing values; connectionTimeout is in milliseconds, as HikariCP reads it.
     */
    @Value("${commons.datasource.minIdle}")
    private Integer minIdle; 

    @Value("${commons.datasource.maxPoolSize}")
    private Integer maxPoolSize; 

    @Value("${commons.datasource.connectionTimeout}")
    private Integer connectionTimeout; 

    @Bean
    public DataSource dataSource() throws Exception {
        HikariConfig hikariConfig = new HikariConfig();
        logger.debug("URL coming is "+url);
        logger.debug("Username coming is "+username);
        logger.debug("password coming is [PROTECTED]");
        logger.debug("Driver class coming is "+driverClassName);
        hikariConfig.setJdbcUrl(AESUtils.decrypt(url));
        hikariConfig.setUsername(AESUtils.decrypt(username));
        hikariConfig.setPassword(AESUtils.decrypt(password));
        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setMinimumIdle(minIdle);
        hikariConfig.setMaximumPoolSize(maxPoolSize);
        hikariConfig.setConnectionTimeout(connectionTimeout);

        return new HikariDataSource(hikariConfig);
    }

    @Bean
    public DataSourceScriptDatabaseInitializer dataSourceInitializer(DataSource dataSource) {
    	logger.debug("Inside creating BEan for the same ");
        DatabaseInitializationSettings settings = new DatabaseInitializationSettings();
        return new DataSourceScriptDatabaseInitializer(dataSource, settings);
    }
}
