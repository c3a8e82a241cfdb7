package me.valvitra.sidegate.runtime;

/**
 * Only built in standalone mode. register runs once after construction; unregister runs on disable
 * or before a reload.
 */
public interface LoginRuntime {

    void register();

    void unregister();
}
