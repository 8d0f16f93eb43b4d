/*
 * IAgent.getObjectField takes two of these, one as matcher and one as filter.
 */
package com.dralatec.traceback;

// Decides whether a field found in an object graph is the one searched for.
public interface ObjectFieldChecker {
    boolean check(ObjectField field);
}
