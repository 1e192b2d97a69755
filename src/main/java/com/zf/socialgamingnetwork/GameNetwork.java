package com.zf.socialgamingnetwork;

/**
 * The social gaming network service.
 */
public class GameNetwork {
}
