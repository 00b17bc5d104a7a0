/*
 * Wraps methods that carry @LogAccess or @LogExecutionTime in around advice. The first logs the
 * call and request URL before the method runs, and the second logs how long the method took. A
 * method with both annotations, such as ExampleController.time, goes through both.
 */
package com.zalnelia.web.auth.log;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Logs the methods marked with @LogAccess and @LogExecutionTime
 */
@Aspect
@Component
public class LogAspect {
    private final Logger logger = LoggerFactory.getLogger(LogAspect.class);

    @Around("@annotation(LogAccess)")
    public Object logAccess(ProceedingJoinPoint joinPoint) throws Throwable {
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Outside a request no attributes are bound and the URL is left out; otherwise a leading
        // space separates it from the signature.
        String requestURL = requestAttributes == null ? "" : " " + requestAttributes.getRequest().getRequestURL();
        logger.info("Access " + joinPoint.getSignature().toShortString() + requestURL);
        return joinPoint.proceed();
    }

    @Around("@annotation(LogExecutionTime)")
    public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            return joinPoint.proceed();
        } finally {
            logger.info(joinPoint.getSignature().toShortString() + " executed in "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
