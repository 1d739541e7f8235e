/*
 * Stamps each Hibernate Envers revision record with the principal id of the caller currently
 * authenticated in AuthContext.
 */
package com.ro.lib.loyalty.entity.audit;

import com.ro.lib.auth.service.AuthContext;

import org.hibernate.envers.RevisionListener;

public class AuditListener implements RevisionListener {
    @Override
    public void newRevision(Object revisionEntity) {
        // Envers hands over the revision entity it just created, which must be an AuditLog or the
        // cast fails.
        AuditLog log = (AuditLog) revisionEntity;

        // Without authentication details, principalId stays unset on the revision.
        if (AuthContext.getCurrentAuthenticationDetails() != null) {
            log.setPrincipalId(AuthContext.getCurrentAuthenticationDetails().getPrincipalId());
        }
    }


}
