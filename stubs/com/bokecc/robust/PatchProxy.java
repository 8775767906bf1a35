// Stand-in for PatchProxy (hot-fix dispatch): nothing is redirected unless a ChangeQuickRedirect is set and says it supports the method.
package com.bokecc.robust;

public class PatchProxy {

    /** What proxy answers: isSupported tells the caller to return at once; result is what the redirect returned. */
    public static class Result {
        public boolean isSupported;
        public Object result;
    }

    public static Result proxy(Object[] args, Object target, ChangeQuickRedirect redirect, boolean isStatic,
                               int methodNumber, Class<?>[] paramsClass, Class<?> returnType) {
        Result result = new Result();
        if (redirect != null && redirect.isSupport(methodNumber, isStatic ? null : target, args)) {
            result.isSupported = true;
            result.result = redirect.accessDispatch(methodNumber, isStatic ? null : target, args);
        }
        return result;
    }
}
