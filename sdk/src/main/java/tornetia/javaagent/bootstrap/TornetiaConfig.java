/*
 * Supplies JDBC defaults from a shared, settable driver kind that starts as POSTGRESQL. That kind
 * picks the driver class for an empty name and the metadata DTO, unless HT_DATABASE_META_DATA
 * holds JSON that replaces the DTO.
 */
package tornetia.javaagent.bootstrap;

import tornetia.com.google.gson.Gson;

public class TornetiaConfig {

    private static DriverName driverName = DriverName.POSTGRESQL;
    /**
     * Read once, when the class loads.
     */
    private static final String customMetaData = System.getenv("HT_DATABASE_META_DATA");

    public enum DriverName{
        MYSQL, POSTGRESQL, MSSQL
    }

    /**
     * For example, null or "" with MYSQL set gives "com.mysql.cj.jdbc.Driver", while any non-empty
     * name comes back unchanged.
     */
    public static String getDriverClassNameIfNotPresent(String driverClassName){
        if(driverClassName==null || driverClassName.isEmpty()){
            if(driverName.equals(DriverName.MYSQL)){
                driverClassName = "com.mysql.cj.jdbc.Driver";
            }else if(driverName.equals(DriverName.POSTGRESQL)){
                driverClassName = "org.postgresql.Driver";
            }else if(driverName.equals(DriverName.MSSQL)){
                driverClassName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            }
        }
        return driverClassName;
    }

    /**
     * Later calls replace the shared kind for every subsequent default lookup.
     */
    public static void setDriverName(DriverName name){
        TornetiaConfig.driverName = name;
    }

    public static DatabaseMetaDataDto getDto(){
        // Any set value, even malformed JSON, takes the custom path, which handles its own
        // failure.
        if(customMetaData != null){
            return createCustomMetaData();
        }else {
            return new DatabaseMetaDataDto(driverName);
        }
    }

    private static DatabaseMetaDataDto createCustomMetaData(){
        try{
            Gson gson = new Gson();
            DatabaseMetaDataDto customDto = gson.fromJson(customMetaData, DatabaseMetaDataDto.class);
            // A blank value parses to null.
            if (customDto != null) return customDto;
        }catch (Exception e){
            SdkLogger.err("Error while updating database metadata from environment variable: "+e.getMessage());
        }
        // Reached when parsing threw or gave nothing; it falls back to the DTO for the current driver.
        return new DatabaseMetaDataDto(driverName);
    }
}
