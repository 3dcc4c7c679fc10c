/*
 * The stand-in server's modules (see StubServer): one line each.
 */
package com.ixderex.stubs;

final class Modules {

    static final StubServer.Module[] ALL = {
            new CatalogueApi(),
    };

    private Modules() {
    }
}
