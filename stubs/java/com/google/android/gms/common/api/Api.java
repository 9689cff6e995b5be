// Stand-in for Play services' com.google.android.gms.common.api.Api: a service a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {

    private final String nome;

    public Api(String nome) {
        this.nome = nome;
    }
}
