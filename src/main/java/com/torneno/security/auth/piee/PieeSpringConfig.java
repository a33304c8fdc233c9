package com.torneno.security.auth.piee;

import org.springframework.context.annotation.Configuration;

/**
 * Sign-in through PIEE: no PIEE sign-in exists in this project, so it adds no settings and names no
 * authentication group.
 */
@Configuration
public class PieeSpringConfig {
}
