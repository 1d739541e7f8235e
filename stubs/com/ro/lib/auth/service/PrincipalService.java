/*
 * Stand-in for the sign-in service, which is not part of this library: it keeps no passwords and
 * only logs the change it is asked for.
 */
package com.ro.lib.auth.service;

import java.util.logging.Logger;

import org.springframework.stereotype.Service;

@Service
public class PrincipalService {

    private static final Logger LOG = Logger.getLogger(PrincipalService.class.getName());

    public void updatePassword(long principalId, String newPassword) {
        LOG.info("password change for principal " + principalId);
    }
}
