/*
 * Wraps EntityManager query creation with around advice that logs the query text at debug level
 * and then proceeds with the original arguments, so results are unchanged.
 */
package com.evvirio.core.generic.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class EntityManagerAspect {

    private Logger logger = LogManager.getLogger(EntityManagerAspect.class);

    /**
     * Both pointcuts match only the single String overloads, so overloads taking a result class or
     * mapping name are not logged.
     */
    @Pointcut("execution(* jakarta.persistence.EntityManager.createNativeQuery(String))")
    public void createNativeQueryPointcut() {}

    @Pointcut("execution(* jakarta.persistence.EntityManager.createQuery(String))")
    public void createQueryPointcut() {}

    @Around("createNativeQueryPointcut()")
    public Object createNativeQueryAdvice(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        // The pointcut signature guarantees one String argument, so this cast cannot fail.
        String query = (String) args[0];
        logger.debug("Going to apply AOA in NativeQuery "+query);
        return pjp.proceed();
    }

    @Around("createQueryPointcut()")
    public Object createQueryAdvice(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        String query = (String) args[0];
        logger.debug("Going to apply AOA in CreateQuery "+query);
        return pjp.proceed();
    }
}
