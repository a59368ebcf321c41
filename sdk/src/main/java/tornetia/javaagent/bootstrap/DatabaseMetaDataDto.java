package tornetia.javaagent.bootstrap;

/**
 * The database product name and driver name that a JDBC driver of the configured kind reports.
 * Gson fills the same fields from HT_DATABASE_META_DATA.
 */
public class DatabaseMetaDataDto {
    private String databaseProductName;
    private String driverName;

    public DatabaseMetaDataDto(TornetiaConfig.DriverName driver) {
        switch (driver) {
            case MYSQL:
                databaseProductName = "MySQL";
                driverName = "MySQL Connector/J";
                break;
            case MSSQL:
                databaseProductName = "Microsoft SQL Server";
                driverName = "Microsoft JDBC Driver for SQL Server";
                break;
            default:
                databaseProductName = "PostgreSQL";
                driverName = "PostgreSQL JDBC Driver";
        }
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getDriverName() {
        return driverName;
    }
}
