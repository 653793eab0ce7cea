package com.gallenia.soss.client.messaging;

/**
 * Receives a gateway's reported version together with the RequestHandler for that gateway.
 */
interface GatewayVersionMonitor {
    /**
     *
     * @param handler The RequestHandler to the GW of interest.
     * @param versionUpdate The gateway version.
     */
    void updateGatewayList(RequestHandler handler, int versionUpdate);
}
