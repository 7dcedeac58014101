// Stand-in for the web deployment plug-in's Deployable: something files can be deployed to.
package com.jetbrains.plugins.webDeployment.config;

public interface Deployable {
}
