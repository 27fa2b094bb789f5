package com.yy.ent.commons.halbproxy;

import com.yy.ent.commons.base.accessctrl.AccessPolicy;
import com.yy.ent.commons.halbproxy.listener.HAEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Passes calls to the target and counts its failures with the policy: when the policy trips, the
 * proxy takes the target's server out of service and tells its listeners which server to switch
 * to. A failed call reaches the caller with the target's own exception.
 */
public class ProxyHandler implements InvocationHandler {
	private final Object target;
	private final HALBProxy<?> proxy;
	private final AccessPolicy policy;

	private ProxyHandler(Object target, HALBProxy<?> proxy, AccessPolicy policy) {
		this.target = target;
		this.proxy = proxy;
		this.policy = policy;
	}

	public static Object getProxyInstance(Object target, HALBProxy<?> proxy, AccessPolicy policy) {
		// The proxy implements only the interfaces of the target's class, so it must be used
		// through one of them.
		return Proxy.newProxyInstance(target.getClass().getClassLoader(),
				target.getClass().getInterfaces(), new ProxyHandler(target, proxy, policy));
	}

	public Object invoke(Object instance, Method method, Object[] args) throws Throwable {
		try {
			// equals, hashCode and toString also come through here and count as successes.
			Object result = method.invoke(target, args);
			policy.succeed();
			return result;
		} catch (InvocationTargetException e) {
			if (policy.fail()) {
				// Passes the proxy instance, not the target, because failOver matches clients by
				// identity.
				ServerInfo next = proxy.failOver(instance, policy.getTimeout());
				if (next != null)
					proxy.notifyHAListener(new HAEvent(next));
			}
			// Rethrows the cause unwrapped, so callers catch the target's own exception, such as
			// ConnectException.
			throw e.getCause();
		}
	}
}
