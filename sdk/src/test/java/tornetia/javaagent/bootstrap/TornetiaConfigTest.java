/*
 * The selected driver decides both the fallback driver class and the reported database product
 * name, with PostgreSQL as the default. A non-empty class name given by the caller is returned
 * unchanged.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TornetiaConfigTest {

    @Test
    void driverDecidesFallbackClassAndMetadata() {
        // The default driver is PostgreSQL, so checking it first requires that no other test has
        // left a different driver set.
        assertEquals("PostgreSQL", TornetiaConfig.getDto().getDatabaseProductName());
        assertEquals("org.postgresql.Driver", TornetiaConfig.getDriverClassNameIfNotPresent(null));
        TornetiaConfig.setDriverName(TornetiaConfig.DriverName.MYSQL);
        try {
            // An empty name counts as absent, like null, and gets the driver's class.
            assertEquals("com.mysql.cj.jdbc.Driver", TornetiaConfig.getDriverClassNameIfNotPresent(""));
            assertEquals("my.Driver", TornetiaConfig.getDriverClassNameIfNotPresent("my.Driver"));
            assertEquals("MySQL", TornetiaConfig.getDto().getDatabaseProductName());
            TornetiaConfig.setDriverName(TornetiaConfig.DriverName.MSSQL);
            assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", TornetiaConfig.getDriverClassNameIfNotPresent(null));
            assertEquals("Microsoft SQL Server", TornetiaConfig.getDto().getDatabaseProductName());
        } finally {
            // Restores PostgreSQL even when an assertion fails, so later tests that read
            // TornetiaConfig see the default.
            TornetiaConfig.setDriverName(TornetiaConfig.DriverName.POSTGRESQL);
        }
    }
}
