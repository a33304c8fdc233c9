package com.torneno.security.auth;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.security.auth.UserDetailsAndSecurityContext;

import java.util.concurrent.Callable;

/**
 * Interface for service that deals with executing a lambda as a particular user or as the Admin user
 */
public interface SecurityEscalator
{
    /**
     * Retrieves result by invoking a lambda as the Administrator
     * @param callable the lambda to execute
     * @return return from the lambda
     */
    public <T> T runAsAdmin(Callable<T> callable);

    /**
     * Executes a lambda as the Administrator
     * @param runnable the lambda to execute
     */
    public void runAsAdmin(Runnable runnable);

    /**
     * Retrieves result by invoking a lambda with Admin privileges
     * @param callable the lambda to execute
     * @return return from the lambda
     * @throws AppianException if there is an AppianException
     */
    public <T> T runAsAdminWithAppianException(Callable<T> callable) throws AppianException;

    /**
     * Retrieves result by invoking a lambda with Admin privileges
     * @param callable the lambda to execute
     * @return return from the lambda
     * @throws Exception if there is an Exception
     */
    public <T> T runAsAdminWithException(Callable<T> callable) throws Exception;

    /**
     * Retrieves result by invoking a lambda as a particular user
     * @param userName the name of the user to run as
     * @param callable the lambda to execute
     * @return return from the lambda
     * @throws Exception if there is an Exception
     */
    public <T> T runAsUserWithException(String userName, Callable<T> callable) throws Exception;

    /**
     * Retrieves result by invoking a lambda as a particular user
     * @param userDetails the user to run as
     * @param callable the lambda to execute
     * @return return from the lambda
     *
     * @throws Exception if there is an Exception
     */
    public <T> T runAsUserWithException(UserDetailsAndSecurityContext userDetails, Callable<T> callable) throws Exception;
    
    /**
     * Returns the user name of the user to perform actions as
     * @return the user name
     */
    public String getCurrentUsername();

}
