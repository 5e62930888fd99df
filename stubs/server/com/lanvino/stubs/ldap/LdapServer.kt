// Stand-in for the company directory that the LDAP tab searches, which can't be had here:
// UnboundID's in-memory LDAP server on this machine (127.0.0.1, a free port) with a few people under
// ou=people,dc=lanvino,dc=com, searched anonymously or after a bind as cn=reader,dc=lanvino,dc=com
// with the password "secret".
package com.lanvino.stubs.ldap

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import java.net.InetAddress

class LdapServer : AutoCloseable {
    private val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig(BASE_DN).apply {
        setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null))
        addAdditionalBindCredentials(READER, PASSWORD)
    })

    /** The value for the LdapServer setting (host:port). */
    val address: String
        get() = "127.0.0.1:${server.listenPort}"

    init {
        server.add("dn: $BASE_DN", "objectClass: domain", "dc: lanvino")
        server.add("dn: $PEOPLE_DN", "objectClass: organizationalUnit", "ou: people")
        person("Ann", "Lee", "mobile: 555-0101", "mail: ann.lee@lanvino.com", "title: Engineer", "l: Lyon")
        person("John", "Smith", "mobile: 555-0102", "telephoneNumber: 555 0202", "title: Sales", "l: Paris")
        person("Johanna", "Brown", "homePhone: 555-0103", "mail: johanna@lanvino.com", "title: Engineer", "l: Paris")
        person("Zoe", "Adams", "telephoneNumber: 555-0104", "l: Nice")
        server.startListening()
    }

    private fun person(first: String, last: String, vararg attributes: String) {
        server.add("dn: cn=$first $last,$PEOPLE_DN", "objectClass: inetOrgPerson", "cn: $first $last", "givenName: $first",
            "sn: $last", *attributes)
    }

    override fun close() {
        server.shutDown(true)
    }

    companion object {
        const val BASE_DN = "dc=lanvino,dc=com"
        const val PEOPLE_DN = "ou=people,$BASE_DN"
        const val READER = "cn=reader,$BASE_DN"
        const val PASSWORD = "secret"
    }
}

fun main() {
    println("LDAP server: " + LdapServer().address)
    Thread.sleep(Long.MAX_VALUE)
}
