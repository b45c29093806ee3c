package com.tortato.garlevel.services;

/**
 * The Interface GarlevelPollingService.
 * A runnable service that polls Garlevel.
 */
public interface GarlevelPollingService extends Runnable {
}
