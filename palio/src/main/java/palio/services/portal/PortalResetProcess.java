/*
 * Empties the Portal tables by deleting all rows from a fixed list of tables, in a fixed order,
 * within one connector transaction.
 */
package palio.services.portal;

import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 *  Used to drop all data from the Portal database.
 */
public class PortalResetProcess {
    /**
     * Drops all data from the Portal database.
     */
    public static void doReset( SQLConnectable sqlConn, boolean remote ) throws PalioException {
        sqlConn.transactionStart(); 
        try{
            sqlConn.write( "delete from P_TASKS" );
            sqlConn.write( "delete from P_TASK_GROUPS" );
            sqlConn.write( "delete from P_PRIVS_ROLES" );
            sqlConn.write( "delete from P_PAGES_PRIVS" );
            sqlConn.write( "delete from P_USERS_ROLES_REGIONS" );
            sqlConn.write( "delete from P_ROLES" );
            sqlConn.write( "delete from P_PRIVS" );
            sqlConn.write( "delete from P_PAGES" );
            sqlConn.write( "delete from P_STICKY_NOTES" );
            sqlConn.write( "delete from P_OBJECTS" );
            sqlConn.write( "delete from P_MEDIA" );
            sqlConn.write( "delete from P_MIME_TYPES" );
            sqlConn.write( "delete from P_TREE_TYPES" );
            sqlConn.write( "delete from P_GLOBAL_PARAMS" );
            // A remote reset skips the commit here and leaves it to the caller, while
            // transactionStop in finally runs in both cases.
            if( !remote ) sqlConn.commit();
        }
        finally {
            sqlConn.transactionStop();
        }
    }
}
