/*
 * Holds the profile values and sync flags gathered for one user at OIDC sign-in, for the shared
 * auto-sync process. Instances are made only through the nested Builder. Its constructor fixes the
 * username, each with method writes straight into one shared instance, and build() runs validate()
 * before handing that same instance back. Profile fields start as Optional.empty() and the string
 * setters wrap their argument with Optional.of, so an unset value reads as empty rather than null.
 * validate() requires a first name, last name and email only when user creation is switched on.
 */
package com.torneno.security.auth.oidc;

import com.torneno.security.auth.AutoSyncUserData;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OidcAutoSyncUserData implements AutoSyncUserData {
    private String username;
    /**
     * These three flags default to false, so a builder that never sets them yields data that
     * allows no creation or syncing and is never checked by validate().
     */
    private boolean syncUserGroups;
    private boolean createUsers;
    private boolean syncUserAttributes;

    /**
     * Every profile field starts empty, so a getter returns Optional.empty() for any value the
     * builder never set.
     */
    private Optional<String> firstName = Optional.empty();
    private Optional<String> lastName = Optional.empty();
    private Optional<String> emailAddress = Optional.empty();
    /**
     * Unlike the string fields, groups is replaced as a whole Optional by withGroups rather than
     * wrapped from a plain value.
     */
    private Optional<Set<String>> groups = Optional.empty();
    private Optional<String> nicknameAttribute = Optional.empty();
    private Optional<String> homePhoneAttribute = Optional.empty();
    private Optional<String> mobilePhoneAttribute = Optional.empty();
    private Optional<String> officePhoneAttribute = Optional.empty();
    private Optional<String> address1Attribute = Optional.empty();
    private Optional<String> address2Attribute = Optional.empty();
    private Optional<String> address3Attribute = Optional.empty();
    private Optional<String> cityAttribute = Optional.empty();
    private Optional<String> stateAttribute = Optional.empty();
    private Optional<String> zipCodeAttribute = Optional.empty();
    private Optional<String> countryAttribute = Optional.empty();
    private Optional<String> customField1 = Optional.empty();
    private Optional<String> customField2 = Optional.empty();
    private Optional<String> customField3 = Optional.empty();
    private Optional<String> customField4 = Optional.empty();
    private Optional<String> customField5 = Optional.empty();
    private Optional<String> customField6 = Optional.empty();
    private Optional<String> customField7 = Optional.empty();
    private Optional<String> customField8 = Optional.empty();
    private Optional<String> customField9 = Optional.empty();
    private Optional<String> customField10 = Optional.empty();

    /**
     * Package-private, so code outside this package gets instances only through Builder, which
     * always runs validate() in build().
     */
    OidcAutoSyncUserData(String username) {
        this.username = username;
    }

    @Override
    public boolean createUser() {
        return createUsers;
    }

    @Override
    public boolean syncUserAttributes() {
        return syncUserAttributes;
    }

    @Override
    public boolean syncUserGroups() {
        return syncUserGroups;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public Optional<String> getFirstName() {
        return firstName;
    }

    public Optional<String> getLastName() {
        return lastName;
    }

    public Optional<String> getEmailAddress() {
        return emailAddress;
    }

    public Optional<String> getNickname() {
        return nicknameAttribute;
    }

    public Optional<String> getHomePhone() {
        return homePhoneAttribute;
    }

    public Optional<String> getMobilePhone() {
        return mobilePhoneAttribute;
    }

    public Optional<String> getOfficePhone() {
        return officePhoneAttribute;
    }

    public Optional<String> getAddress1() {
        return address1Attribute;
    }

    public Optional<String> getAddress2() {
        return address2Attribute;
    }

    public Optional<String> getAddress3() {
        return address3Attribute;
    }

    public Optional<String> getCity() {
        return cityAttribute;
    }

    public Optional<String> getState() {
        return stateAttribute;
    }

    public Optional<String> getZipCode() {
        return zipCodeAttribute;
    }

    public Optional<String> getCountry() {
        return countryAttribute;
    }

    public Optional<String> getCustomField1() {
        return customField1;
    }

    public Optional<String> getCustomField2() {
        return customField2;
    }

    public Optional<String> getCustomField3() {
        return customField3;
    }

    public Optional<String> getCustomField4() {
        return customField4;
    }

    public Optional<String> getCustomField5() {
        return customField5;
    }

    public Optional<String> getCustomField6() {
        return customField6;
    }

    public Optional<String> getCustomField7() {
        return customField7;
    }

    public Optional<String> getCustomField8() {
        return customField8;
    }

    public Optional<String> getCustomField9() {
        return customField9;
    }

    public Optional<String> getCustomField10() {
        return customField10;
    }

    /**
     * Returns exactly the Optional last given to withGroups, or empty if it was never called.
     */
    public Optional<Set<String>> getGroups() {
        return groups;
    }

    /**
     * Creates one OidcAutoSyncUserData up front and mutates it in place; every with method returns
     * this for chaining, and build() returns that instance without copying, so the builder and the
     * built object share state.
     */
    public static class Builder {

        private OidcAutoSyncUserData oidcAutoSyncUserData;

        public Builder(String username) {
            oidcAutoSyncUserData = new OidcAutoSyncUserData(username);
        }

        public Builder withAutoCreateUsers(boolean val) {
            oidcAutoSyncUserData.createUsers = val;
            return this;
        }

        public Builder withSyncUserAttributes(boolean val) {
            oidcAutoSyncUserData.syncUserAttributes = val;
            return this;
        }

        public Builder withSyncUserGroups(boolean value) {
            oidcAutoSyncUserData.syncUserGroups = value;
            return this;
        }

        /**
         * Stores the caller's Optional unchanged; passing Optional.empty() leaves the groups
         * absent.
         */
        public Builder withGroups(Optional<Set<String>> groups) {
            oidcAutoSyncUserData.groups = groups;
            return this;
        }

        /**
         * Optional.of throws NullPointerException on a null argument, so callers must pass a
         * non-null string; a blank string is accepted here and is rejected only by validate() when
         * creation is on.
         */
        public Builder withEmail(String email) {
            oidcAutoSyncUserData.emailAddress = Optional.of(email);
            return this;
        }

        public Builder withFirstName(String firstName) {
            oidcAutoSyncUserData.firstName = Optional.of(firstName);
            return this;
        }

        public Builder withLastName(String lastName) {
            oidcAutoSyncUserData.lastName = Optional.of(lastName);
            return this;
        }

        public Builder withNickname(String nickname) {
            oidcAutoSyncUserData.nicknameAttribute = Optional.of(nickname);
            return this;
        }

        public Builder withHomePhone(String homePhone) {
            oidcAutoSyncUserData.homePhoneAttribute = Optional.of(homePhone);
            return this;
        }

        public Builder withMobilePhone(String mobilePhone) {
            oidcAutoSyncUserData.mobilePhoneAttribute = Optional.of(mobilePhone);
            return this;
        }

        public Builder withOfficePhone(String officePhone) {
            oidcAutoSyncUserData.officePhoneAttribute = Optional.of(officePhone);
            return this;
        }

        public Builder withAddress1(String address1) {
            oidcAutoSyncUserData.address1Attribute = Optional.of(address1);
            return this;
        }

        public Builder withAddress2(String address2) {
            oidcAutoSyncUserData.address2Attribute = Optional.of(address2);
            return this;
        }

        public Builder withAddress3(String address3) {
            oidcAutoSyncUserData.address3Attribute = Optional.of(address3);
            return this;
        }

        public Builder withCity(String city) {
            oidcAutoSyncUserData.cityAttribute = Optional.of(city);
            return this;
        }

        public Builder withState(String state) {
            oidcAutoSyncUserData.stateAttribute = Optional.of(state);
            return this;
        }

        public Builder withZipCode(String zipCode) {
            oidcAutoSyncUserData.zipCodeAttribute = Optional.of(zipCode);
            return this;
        }

        public Builder withCountry(String country) {
            oidcAutoSyncUserData.countryAttribute = Optional.of(country);
            return this;
        }

        /**
         * The ten custom field setters follow the same rule as the others: a non-null argument is
         * required, and no check on its content is made.
         */
        public Builder withCustomField1(String customField1) {
            oidcAutoSyncUserData.customField1 = Optional.of(customField1);
            return this;
        }

        public Builder withCustomField2(String customField2) {
            oidcAutoSyncUserData.customField2 = Optional.of(customField2);
            return this;
        }

        public Builder withCustomField3(String customField3) {
            oidcAutoSyncUserData.customField3 = Optional.of(customField3);
            return this;
        }

        public Builder withCustomField4(String customField4) {
            oidcAutoSyncUserData.customField4 = Optional.of(customField4);
            return this;
        }

        public Builder withCustomField5(String customField5) {
            oidcAutoSyncUserData.customField5 = Optional.of(customField5);
            return this;
        }

        public Builder withCustomField6(String customField6) {
            oidcAutoSyncUserData.customField6 = Optional.of(customField6);
            return this;
        }

        public Builder withCustomField7(String customField7) {
            oidcAutoSyncUserData.customField7 = Optional.of(customField7);
            return this;
        }

        public Builder withCustomField8(String customField8) {
            oidcAutoSyncUserData.customField8 = Optional.of(customField8);
            return this;
        }

        public Builder withCustomField9(String customField9) {
            oidcAutoSyncUserData.customField9 = Optional.of(customField9);
            return this;
        }

        public Builder withCustomField10(String customField10) {
            oidcAutoSyncUserData.customField10 = Optional.of(customField10);
            return this;
        }

        /**
         * Validates before returning. For example, withAutoCreateUsers(true), withFirstName("Ana")
         * and withLastName("  ") throw the Last Name exception, while the same input with creation
         * off builds without error.
         */
        public OidcAutoSyncUserData build() throws OidcUserDataMissingException {
            oidcAutoSyncUserData.validate();

            return oidcAutoSyncUserData;
        }
    }

    /**
     * Checks first name, last name and email in that order and throws at the first one that fails,
     * so the message names only that field. StringUtils.isBlank also treats whitespace-only values
     * as missing.
     */
    void validate() throws OidcUserDataMissingException {
        if (createUsers) {
            // isPresent() is tested first so that get() never runs on an empty Optional.
            if (!getFirstName().isPresent() || StringUtils.isBlank(getFirstName().get())) {
                throw new OidcUserDataMissingException("First Name was not set, or is empty, on OidcAutoSyncUserData");
            }
            if (!getLastName().isPresent() || StringUtils.isBlank(getLastName().get())) {
                throw new OidcUserDataMissingException("Last Name was not set, or is empty, on OidcAutoSyncUserData");
            }
            if (!getEmailAddress().isPresent() || StringUtils.isBlank(getEmailAddress().get())) {
                throw new OidcUserDataMissingException("Email was not set, or is empty, on OidcAutoSyncUserData");
            }
        }
    }
}
