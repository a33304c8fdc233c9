package com.torneno.security.auth.piee;

import org.springframework.context.annotation.Configuration;

/**
 * PIEE sign-in: the code holds no PIEE settings, so it names no authentication group and supplies
 * no bean.
 */
@Configuration
public class PieeSpringConfig {
}
