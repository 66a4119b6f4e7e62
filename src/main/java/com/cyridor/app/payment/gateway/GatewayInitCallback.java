package com.cyridor.app.payment.gateway;

/**
 * Result of PaymentGateway.init: the gateway is handed back once it is ready to tokenize cards.
 */
public interface GatewayInitCallback {

	void gatewayInitialized(PaymentGateway gateway);

	void gatewayFailedToInitialize();
}
