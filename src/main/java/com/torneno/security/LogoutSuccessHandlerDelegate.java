package com.torneno.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;

/**
 * Each implementation returns true only when it has handled the logout response itself; false
 * means it declined the request.
 */
public interface LogoutSuccessHandlerDelegate {

  /**
   * Method is invoked from LogoutSuccessHandler of Spring Security. If this
   * delegate is able to handle the request, then it should return boolean true,
   * else return false
   */
  public boolean delegate(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
      throws IOException, ServletException;
}
