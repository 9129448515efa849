/*
 * Supplies Spring Data auditing with the current user's name, taken from the injected CustomerInfo
 * on every call.
 */
package com.evvirio.core.generic.utils;

import com.evvirio.product.security.spring.userdetails.CustomerInfo;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

@Component
public class CreatedByAuditor implements AuditorAware<String> {

    private CustomerInfo customerInfo;

    @Autowired
    public CreatedByAuditor(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }

    public Optional<String> getCurrentAuditor() {
        // Optional.of throws NullPointerException if the username is null, so an empty auditor is
        // never returned.
        return Optional.of(customerInfo.getUsername());
    }
}
