/*
 * Stand-in for the SIP SDK's LDAP messages (see SipLdapApi): the settings of a client, the map of
 * directory fields to LDAP attributes, and the events that a client reports.
 */
package com.counterpath.sdk.pb

class Ldap {
    enum class LdapState { Disconnected, Connected }

    enum class LdapErrorType { NoError, LdapConnectionError, LdapSearchError, LdapNoResults }

    enum class LdapEncryption { None, Starttls, Ldaps }

    /** As OpenLDAP's TLS_REQCERT: Never and Allow take any certificate, Demand and Hard a trusted one. */
    enum class LdapCertStrategy { Demand, Hard, Allow, Never }

    enum class LdapSearchScope { Base, OneLevel, SubTree, Children }

    class LdapClientSettings {
        var userName: String? = null
        var password: String? = null
        var serverUrl: String = ""
        var encryption = LdapEncryption.None
        var certStrategy = LdapCertStrategy.Hard
        var connectionTimeout: Int = 0
    }

    /**
     * The fields of a directory entry: in the data map each holds the LDAP attribute that the field
     * is read from, in an entry of the results the value read ("" when the entry has none).
     */
    class LdapDataMap {
        internal val fields: MutableMap<String, String> = HashMap<String, String>().withDefault { "" }
        var displayName: String by fields
        var firstName: String by fields
        var lastName: String by fields
        var mobilePhone: String by fields
        var officePhone: String by fields
        var email: String by fields
        var workPhone: String by fields
        var homePhone: String by fields
        var softphone: String by fields
        var department: String by fields
        var jabber: String by fields
        var jobTitle: String by fields
        var city: String by fields
    }

    class onLdapDataEvent(val dataEntry: List<LdapDataMap>)

    class onStateChangedEvent(val ldapState: LdapState)

    class onErrorEvent(val errorType: LdapErrorType, val errorText: String)
}
