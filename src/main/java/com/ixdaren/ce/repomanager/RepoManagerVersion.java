/*
 * Supplies picocli's --version text from the package's Implementation-Version, falling back to
 * "development build" when that value is null.
 */
package com.ixdaren.ce.repomanager;

import picocli.CommandLine;

public final class RepoManagerVersion implements CommandLine.IVersionProvider {

    @Override
    public String[] getVersion() {
        final String version = RepoManagerVersion.class.getPackage().getImplementationVersion();
        return new String[]{"repo-manager " + (version != null ? version : "development build")};
    }
}
