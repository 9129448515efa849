/*
 * Hibernate metadata contributor exposed as a Spring bean; contribute leaves the MetadataBuilder
 * untouched, so it adds nothing to the metadata.
 */
package com.evvirio.core.generic.utils;

import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.spi.MetadataBuilderContributor;
import org.springframework.stereotype.Component;

@Component
public class SqlFunctionsMetadataBuilderContributor
        implements MetadataBuilderContributor {
    @Override
    public void contribute(MetadataBuilder metadataBuilder) {
        // No custom SQL functions are registered.
    }
}
