// Stand-in for the OPPWA mobile SDK (com.oppwa.mobile.connect, not available here):
// the provider's answer to a brand images request.
// The stand-in provider makes no such requests, so it carries nothing.
package com.oppwa.mobile.connect.payment;

public class ImagesRequest {
}
