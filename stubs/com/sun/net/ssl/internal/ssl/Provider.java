/*
 * Stand-in for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which later
 * JDKs no longer have: a provider under the JSSE provider's name ("SunJSSE"), so that
 * Security.addProvider(new Provider()) finds that name already installed and keeps the JDK's
 * own provider.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        // No services are registered here, unlike the real JSSE provider, which supplies the
        // SSL/TLS implementations.
        super("SunJSSE", 1.8, "Stand-in under the name of the installed JSSE provider");
    }
}
