// Stand-in for the framework's web-service direct action class on the server. The assistant only
// uses its class name in the direct-action URL (.../wa/<class name>/<action>); the stand-in server
// answers those actions.
package com.brimemex.webservices.generation;

public class _WSDirectAction {
}
