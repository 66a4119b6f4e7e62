package com.cyridor.client;

/**
 * One entry of a client avatars answer.
 */
public class ClientAvatarResponse {
}
