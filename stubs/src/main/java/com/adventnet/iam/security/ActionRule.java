// Stand-in for the security framework's ActionRule: whether an action is internal and which
// services may call it.
package com.adventnet.iam.security;

import java.util.List;

public class ActionRule {

    private final boolean internal;
    private final List<String> scopedServices;

    ActionRule(boolean internal, List<String> scopedServices) {
        this.internal = internal;
        this.scopedServices = scopedServices;
    }

    public List<String> getScopedServices() {
        return scopedServices;
    }

    public boolean isInternal() {
        return internal;
    }
}
