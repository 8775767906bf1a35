// Stand-in for ChangeQuickRedirect (hot-fix redirect): the redirect a class may hold; PatchProxy asks it whether it takes over a method.
package com.bokecc.robust;

public interface ChangeQuickRedirect {
    /** Whether this redirect takes over the method with this number (target is null for static methods). */
    boolean isSupport(int methodNumber, Object target, Object[] args);

    /** Runs the replacement of the method with this number; only called after isSupport said true. */
    Object accessDispatch(int methodNumber, Object target, Object[] args);
}
