package com.tortato.stubs.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.sling.jcr.api.SlingRepository;

/**
 * STAND-IN for the server's workspace name: the server's repository calls its default workspace
 * "crx.default", the mocked one has another name. This SlingRepository hands every call on to the
 * mocked repository, a login to "crx.default" going to its default workspace. Register it with a
 * higher service ranking than the mocked repository.
 */
public final class ServerWorkspaceRepository {

    public static final String SERVER_WORKSPACE = "crx.default";

    private ServerWorkspaceRepository() {
    }

    public static SlingRepository wrap(SlingRepository repository) {
        return (SlingRepository) Proxy.newProxyInstance(SlingRepository.class.getClassLoader(),
                new Class<?>[] { SlingRepository.class }, (proxy, method, args) -> {
                    if (method.getName().startsWith("login") && args != null) {
                        for (int i = 0; i < args.length; i++) {
                            if (SERVER_WORKSPACE.equals(args[i])) {
                                args[i] = null;
                            }
                        }
                    }
                    try {
                        return method.invoke(repository, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
