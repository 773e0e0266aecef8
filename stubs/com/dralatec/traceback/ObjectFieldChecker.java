// Stand-in for the traceback agent's ObjectFieldChecker: tells whether a field is the one sought.
package com.dralatec.traceback;

public interface ObjectFieldChecker {
    boolean check(ObjectField objectField);
}
