/*
 * Creates a local user for someone who logged in through an external provider. Working under the
 * administrator service context, it copies AutoCreateUserData into a new UserProfile with a
 * generated password and creates the user. It then sends creation notifications, optionally adds
 * the user to a group found by UUID, and reads the stored user back. Any exception along the way
 * is rethrown as an AuthenticationServiceException, so the surrounding login fails instead of
 * continuing without a user.
 */
package com.torneno.security.auth;

import com.torneno.ag.security.PasswordConfig;
import com.torneno.ag.security.PasswordVerifier;
import com.torneno.ag.util.Utilities;
import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.ix.binding.BindingService;
import com.torneno.ix.binding.BindingServiceManager;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.personalization.UserProfile;
import com.torneno.suiteapi.personalization.UserProfileService;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.authentication.AuthenticationServiceException;

public class ExternalAuthUserCreator implements UserCreator {

    @Override
    public UserProfile createAppianUser(AutoCreateUserData userData, Optional<String> authGroupUuid) {
        try {
            ServiceContext adminSc = ServiceContextFactory.getAdministratorServiceContext();
            UserProfileService adminUps = ServiceLocator.getUserProfileService(adminSc);

            UserProfile userProfile = copyUserDataToAppianProfile(userData, adminSc);
            // The username returned by createUser is used for the group membership below.
            String username = adminUps.createUser(userProfile);

            Utilities.userCreationNotifications(userProfile.getUsername(), adminSc);

            if (authGroupUuid.isPresent()) { // If the auth group does not exist, an exception will be thrown.
                BindingService bindingService = new BindingServiceManager(ServiceLocator.getServiceManager(), adminSc).getBindingService("group");
                GroupService groupService = ServiceLocator.getGroupService(adminSc);

                // The binding service takes a map of type key to UUID array and returns ids under
                // the same key. With one UUID sent, element 0 of the result is that group's id.
                Map<String, Object[]> objectUuidMap = Collections.singletonMap("group",
                        new Object[] {authGroupUuid.get()});
                Long id = (Long)bindingService.find(objectUuidMap).get("group")[0];
                groupService.addMemberUser(username, id);
            }

            return adminUps.getUser(userProfile.getUsername()); // To get the user uuid
        } catch (Exception e) {
            throw new AuthenticationServiceException("Unable to create user profile", e);
        }
    }

    private UserProfile copyUserDataToAppianProfile(AutoCreateUserData userData, ServiceContext sc)
            throws AutoCreateUserData.UserDataMissingException {
        UserProfile userProfile = new UserProfile();
        userProfile.setUsername(userData.getUsername());
        userProfile.setFirstName(userData.getFirstName());
        userProfile.setLastName(userData.getLastName());
        userProfile.setEmail(userData.getEmailAddress());
        // The incoming data carries no password, so the profile gets one generated by the verifier
        // created from the PasswordConfig bean for this context.
        userProfile.setPassword(generateRandomPassword(sc));
        return userProfile;
    }

    private String generateRandomPassword(ServiceContext sc) {
        PasswordVerifier passwordVerifier =
                ApplicationContextHolder.getBean(PasswordConfig.class).createPasswordVerifier(sc);
        return new String(passwordVerifier.generatePassword());
    }
}
