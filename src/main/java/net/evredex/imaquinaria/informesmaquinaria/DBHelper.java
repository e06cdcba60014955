/*
 * Keeps the app's local SQLite store of machines, lookup items, activities, lost-time reasons,
 * per-group actions and recorded events; onCreate builds the schema and onUpgrade wipes and
 * rebuilds it. Generic helpers (insert, update, delete, getQuery, DoCommand) take table and column
 * names as plain strings. Typed readers turn rows into Maquina, item and cEvento objects or string
 * lists. getEvents(String) turns each event row with a given Estado into a '~'-separated message
 * and stores its idEvento in EventsId at the same index, so the two lists can be matched by
 * position. getActividades and getTiemposPerdidos also refill the shared Utils lookup maps as a
 * side effect.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "iMMonitor.db";
    /**
     * Filled only by getEvents(String): entry i is the idEvento of message i in the list that call
     * returned. It is null until that method first runs and is replaced on each call.
     */
    public ArrayList<Integer> EventsId;
    private HashMap map;

    public DBHelper(Context context) {
        // Version 9: raising this number makes Android call onUpgrade on existing installs, which
        // drops every table together with its data.
        super(context, DATABASE_NAME , null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // CodigoUsuario is the key, so getMaquina can match at most one row. The hour-meter
        // columns are declared text even though getMaquina parses them as doubles.
        db.execSQL("create table tEquipos " +
                "(CodigoUsuario text primary key, Descripcion text, idGrupo INTEGER, Grupo text, HoraMotor text, HoraMotor2 text, Consume text, Consume2 text, Produce text, Produce2 text, Produce3 text, Frente text) "
        );

        db.execSQL("CREATE INDEX tEquipos_grupo_idx " +
                "ON tEquipos (Grupo)");

        db.execSQL("CREATE INDEX tEquipos_idgrupo_idx " +
                "ON tEquipos (idGrupo)");

        // Items are keyed by the pair (Tipo, Codigo), the same pair getItem looks up.
        db.execSQL("create table tItems " +
                "(Tipo text NOT NULL, Codigo text NOT NULL, Descripcion text, Otros1 text, Otros2 text, PRIMARY KEY (Tipo, Codigo))"
        );

        db.execSQL("create table tActividades " +
                "(idActividad text primary key, NombreActividad text, NombreCorto text)"
        );

        db.execSQL("create table tTiempoPerdido " +
                "(idTiempoPerdido text primary key, NombreTP text, NombreCorto text)"
        );

        db.execSQL("create table tGrupoAcciones " +
                "(idGrupoAcciones numeric primary key, idGrupo INTEGER, Tipo text, Posicion INTEGER, AccionCodigo text, AccionDescripcion text)"
        );

        db.execSQL("CREATE INDEX tGrupoAcciones_idGrupo_idx " +
                "ON tGrupoAcciones (idGrupo)");

        // AUTOINCREMENT keeps idEvento values from being reused after deletes. CreadoEl and
        // fechahora are text, so the range checks in deleteEvents and getEvents() compare strings.
        db.execSQL("create table tEventos " +
                "(idEvento INTEGER PRIMARY KEY AUTOINCREMENT,  fechahora text, CodigoUsuario text, latitute numeric, longitude numeric, " +
                "velocidad numeric, Operador text, Ubicacion text, HoraMotor numeric, tipo text, codigo text, " +
                "Area numeric,  Implementos text, Notas text, CreadoEl text, Estado INTEGER, Produce1 numeric, Produce2 numeric, " +
                "produce3 numeric, produce4 numeric, frente text, hostid text, otros1 text, otros2 text, otros3 text, otros4 text)"
        );

        db.execSQL("CREATE INDEX tEventos_CodigoUsuario_idx " +
                "ON tEventos (CodigoUsuario)");
        db.execSQL("CREATE INDEX tEventos_Estado_idx " +
                "ON tEventos (Estado)");

        db.execSQL("create table tGrupoActividad" +
                "(idGrupoActividad numeric primary key, idGrupo INTEGER, idActividad text)"
        );
        db.execSQL("CREATE INDEX tGrupoActividad_idGrupo_idx " +
                "ON tGrupoActividad (idGrupo)");
        db.execSQL("create table tGrupoTiempoPerdido" +
                "(idGrupoTiempoPerdido numeric primary key, idGrupo INTEGER, idTiempoPerdido text)"
        );

        db.execSQL("CREATE INDEX tGrupoTiempoPerdido_idGrupo_idx " +
                "ON tGrupoTiempoPerdido (idGrupo)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping all tables before onCreate means an upgrade discards every stored machine,
        // lookup and pending event. The IF EXISTS clauses keep each drop from failing when the
        // object is already gone.
        db.execSQL("DROP TABLE IF EXISTS tEquipos");
        db.execSQL("DROP TABLE IF EXISTS tItems");
        db.execSQL("DROP TABLE IF EXISTS tActividades");
        db.execSQL("DROP TABLE IF EXISTS tTiempoPerdido");
        db.execSQL("DROP TABLE IF EXISTS tGrupoAcciones");
        db.execSQL("DROP TABLE IF EXISTS tEventos");
        db.execSQL("DROP TABLE IF EXISTS tGrupoActividad");
        db.execSQL("DROP TABLE IF EXISTS tGrupoTiempoPerdido");
        db.execSQL("DROP INDEX IF EXISTS tEquipos_grupo_idx");
        db.execSQL("DROP INDEX IF EXISTS tEquipos_idgrupo_idx");
        db.execSQL("DROP INDEX IF EXISTS tGrupoAcciones_idGrupo_idx");
        db.execSQL("DROP INDEX IF EXISTS tEventos_CodigoUsuario_idx");
        db.execSQL("DROP INDEX IF EXISTS tEventos_Estado_idx");
        onCreate(db);
    }

    /**
     * attribs and values are paired by index, so values must be at least as long as attribs.
     * Returns the new rowid, or -1 when SQLite rejects the row, for example on a duplicate primary
     * key.
     */
    public long insert(String table, String[] attribs, String[] values)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < attribs.length; i++) {
            contentValues.put(attribs[i], values[i]);
        }
        return db.insert(table, null, contentValues);
    }

    public Cursor getData(String tabla, String ID){
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches SQLite's implicit rowid, not the table's named key. For tEventos the two
        // coincide because idEvento is an INTEGER PRIMARY KEY. The caller must close the returned
        // cursor.
        Cursor res =  db.rawQuery( "select * from "+ tabla +" where rowid = ?", new String[]{String.valueOf(ID)} );
        return res;
    }

    public Cursor getQuery(String s){
        SQLiteDatabase db = this.getReadableDatabase();
        // Runs the given SELECT text with no bound arguments; the caller owns the cursor and must
        // close it.
        Cursor res =  db.rawQuery(s, null );
        return res;
    }

    public int numberOfRows(String tabla){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, tabla);
        return numRows;
    }

    public boolean update(String tabla, String key, String value, String[] attribs, String[] values)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < attribs.length; i++) {
            contentValues.put(attribs[i], values[i]);
        }
        // key names the match column and value its value, so
        // update("tEquipos","CodigoUsuario","M1",...) changes only machine M1. The method returns
        // true even when no row matched.
        db.update(tabla, contentValues, key+ " = ? ", new String[] { value } );
        return true;
    }

    public boolean DoCommand(String sql){
        SQLiteDatabase db = this.getWritableDatabase();
        // A SQL error surfaces as an SQLException, not as a false result.
        db.execSQL(sql);
        return true;
    }

    public Integer delete(String tabla,String key, String value)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, or 0 when nothing matched; deleteEvent relies on
        // this count.
        return db.delete(tabla,
                key+ " = ? ",
                new String[] { value });
    }

    public Maquina getMaquina(String codigo) {
        Maquina maquina = null;
        String selectQuery = "SELECT  * FROM tEquipos WHERE CodigoUsuario = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(codigo)});
        // the last matching row wins
        if (c.moveToFirst()) {
            do {
                // Columns 0-11 follow tEquipos' declared order. HoraMotor and HoraMotor2 must hold
                // numeric text such as "1250.5", because a null or non-numeric value makes
                // parseDouble throw. Returns null when the code is unknown.
                maquina = new Maquina(c.getString(0),c.getString(1),c.getString(2),
                                        c.getString(3),
                                        Double.parseDouble(c.getString(4)),
                                        Double.parseDouble(c.getString(5)),
                                        c.getString(6),
                                        c.getString(7),
                                        c.getString(8),
                                        c.getString(9),
                                        c.getString(10),
                                        c.getString(11));
            } while (c.moveToNext());
        }
        c.close();
        return maquina;
    }

    public Boolean updateMaquinaMotor(String unidad, double horas, double horas2){
        // String.valueOf writes 1250.5 as "1250.5", which getMaquina parses back with
        // Double.parseDouble.
        return update("tEquipos","CodigoUsuario",unidad,
                new String[]{"HoraMotor", "HoraMotor2"},new String[]{String.valueOf(horas), String.valueOf(horas2)});
    }

    public item getItem(String tipo, String codigo) {
        item oItem = null;
        String selectQuery = "SELECT  * FROM tItems WHERE Tipo = ? AND Codigo = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{tipo, codigo});
        // the last matching row wins
        if (c.moveToFirst()) {
            do {
                // Columns 1 and 2 are Codigo and Descripcion; Tipo in column 0 is not kept.
                // Returns null when the pair is absent.
                oItem = new item(c.getString(1),c.getString(2));
            } while (c.moveToNext());
        }
        c.close();
        return oItem;
    }

    /**
     * Returns true only when at least one row with that idEvento was removed.
     */
    public Boolean deleteEvent(String idEvento){
        if(delete("tEventos",
                "idEvento",
                idEvento)>0){
            return true;
        }else{
            return false;
        }
    }

    public int deleteEvents(String datetime){
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes events created at or before datetime that have Estado 1, and returns how many
        // were deleted. datetime must use the stored CreadoEl format, because the comparison is
        // textual.
        return db.delete("tEventos",
                "CreadoEl <= ? AND Estado = 1",
                new String[] { datetime });
    }

    public ArrayList<String> getEvents(String estado) {
        ArrayList<String> array_list = new ArrayList<String>();
        // Replacing the list rather than appending keeps EventsId aligned with the messages
        // returned by this call.
        EventsId = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from tEventos where Estado = ?", new String[]{String.valueOf(estado)} );
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            array_list.add(
                    getServerMessage(
                            res.getString(res.getColumnIndex("CreadoEl")),
                            res.getString(res.getColumnIndex("fechahora")),
                            res.getString(res.getColumnIndex("latitute")),
                            res.getString(res.getColumnIndex("longitude")),
                            res.getString(res.getColumnIndex("velocidad")),
                            res.getString(res.getColumnIndex("CodigoUsuario")),
                            res.getString(res.getColumnIndex("Ubicacion")),
                            res.getString(res.getColumnIndex("Operador")),
                            res.getString(res.getColumnIndex("tipo")),
                            res.getString(res.getColumnIndex("codigo")),
                            res.getString(res.getColumnIndex("HoraMotor")),
                            res.getString(res.getColumnIndex("Notas")),
                            res.getString(res.getColumnIndex("Produce1")),
                            res.getString(res.getColumnIndex("Produce2")),
                            res.getString(res.getColumnIndex("produce3")),
                            res.getString(res.getColumnIndex("frente"))
                    ));
            // Added right after the message, so both lists grow in step.
            EventsId.add(res.getInt(res.getColumnIndex("idEvento")));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

    /**
     * Finds the most recent INI event by CreadoEl, then returns every event from its fechahora
     * onward, skipping CANCELTP, CANCELACT and PING, in fechahora order. The list is empty when
     * there is no INI event.
     */
    public ArrayList<cEvento> getEvents() {

        ArrayList<cEvento> array_list = new ArrayList<cEvento>();
        // ID stays empty when no INI event exists, which the check below turns into an empty
        // result.
        String ID = "",datetime = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select idEvento, fechahora from tEventos where tipo = 'INI' ORDER by CreadoEl DESC  LIMIT 1", null );
        if(res.moveToFirst()) {
            ID = res.getString(0);
            datetime = res.getString(1);
        }
        res.close();

        if(!ID.equals(""))
        {
            // The INI row itself passes this filter, so it is included in the list.
            res = db.rawQuery("select * from tEventos where fechahora >= ? AND tipo <> 'CANCELTP' AND tipo <> 'CANCELACT' AND tipo <> 'PING' ORDER by fechahora  ", new String[]{datetime});
            res.moveToFirst();
            try {
                while (res.isAfterLast() == false) {
                    // Positions follow tEventos' column order: 5 is velocidad and 8 is HoraMotor,
                    // both read as doubles. Columns 22-25 (otros1 to otros4) are not passed.
                    array_list.add(new cEvento(res.getString(0), res.getString(1), res.getString(2), res.getString(3), res.getString(4),
                            res.getDouble(5), res.getString(6), res.getString(7), res.getDouble(8), res.getString(9), res.getString(10), res.getString(11),
                            res.getString(12), res.getString(13), res.getString(14), res.getString(15), res.getString(16), res.getString(17), res.getString(18), res.getString(19),
                            res.getString(20), res.getString(21)
                    ));
                    res.moveToNext();
                }
            }catch (Exception e){
                // A failure while reading ends the loop and keeps the events already added.
                Log.d("Informes",e.getMessage());
            }
            res.close();
        }
        return array_list;
    }

    public List<String> getActividades(String id)
    {
        List<String> items = new ArrayList<String>();
        // Utils.cActividades is replaced by a fresh map on every call, so it holds only the last
        // group's activities, keyed by idActividad.
        Utils.cActividades = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT  tActividades.* FROM tActividades, tGrupoActividad WHERE idGrupo = ? AND tGrupoActividad.idActividad = tActividades.idActividad order by tActividades.idActividad", new String[]{id});

        if (cursor.moveToFirst()) {
            do {
                // Each entry reads "id: name": for example, idActividad "05" with NombreActividad
                // "Riego" gives "05: Riego".
                items.add(cursor.getString(0) + ": " + cursor.getString(1));
                Utils.cActividades.put(cursor.getString(0),cursor.getString(1));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // Closes the helper's connection; the next getReadableDatabase or getWritableDatabase call
        // opens a new one.
        db.close();
        return items;
    }

    public List<String> getTiemposPerdidos(String id)
    {
        List<String> items = new ArrayList<String>();
        // Same pattern as getActividades: Utils.cTP is rebuilt as idTiempoPerdido to NombreTP for
        // this group only.
        Utils.cTP = new HashMap<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  tTiempoPerdido.* FROM tTiempoPerdido, tGrupoTiempoPerdido WHERE idGrupo = ? AND tGrupoTiempoPerdido.idTiempoPerdido = tTiempoPerdido.idTiempoPerdido order by tTiempoPerdido.idTiempoPerdido", new String[]{id});

        if (cursor.moveToFirst()) {
            do {
                items.add(cursor.getString(0) + ": " + cursor.getString(1));
                Utils.cTP.put(cursor.getString(0),cursor.getString(1));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return items;
    }

    public ArrayList<item> loadDefaultActions(String idGrupo, String tipo){

        ArrayList<item> items = new ArrayList<>();

        // Returns code and description pairs for one group and action type in Posicion order. An
        // unknown group or type gives an empty list.
        String selectQuery = "SELECT AccionCodigo, AccionDescripcion FROM tGrupoAcciones " +
                                "WHERE idGrupo = ? AND Tipo = ? ORDER by Posicion";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(idGrupo), String.valueOf(tipo)});
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                items.add(new item(c.getString(0),c.getString(1)));
            } while (c.moveToNext());
        }
        c.close();
        return items;
    }

    /**
     * Each element of data must be a Gson LinkedTreeMap whose values are Strings. Keys are ignored
     * and values go to the ? placeholders of sql by position, so the map's order must match the
     * statement's column order.
     */
    public void BulkInsert(String sql, List data){
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);
        // The whole batch runs in one transaction. Any exception skips setTransactionSuccessful,
        // so endTransaction rolls back every row already executed.
        db.beginTransaction();
        try {
            for (int i=0; i<data.size(); i++)
            {
                // Clears the previous row's values, so a map with fewer entries cannot reuse stale
                // bindings.
                stmt.clearBindings();
                int k = 1;
                // values are bound in the map's iteration order
                for ( Object obj2 : ((LinkedTreeMap)data.get(i)).entrySet() ){
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) obj2;
                    String value = entry.getValue();
                    // bindString throws on a null value, which aborts and rolls back the batch.
                    stmt.bindString(k, value);
                    k++;
                }
                stmt.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            stmt.close();
        }
    }

    /**
     * Builds one record of 19 '~'-separated fields. The first field is whatever is passed as id
     * (getEvents passes CreadoEl), fechahora comes sixth after the unit code, and positions 12, 13
     * and 15 are fixed as "0.00", empty and "0". A null column appears as the text "null".
     */
    private String getServerMessage(String id, String datetime, String latitud, String longitud, String velocidad, String unit, String ubicacion, String operador,
                                        String tipoEvento, String codigoEvento, String horaMotor, String observacion, String produce1, String produce2,
                                        String produce3, String frente){

        return          id+"~"+latitud+"~"+
                longitud+"~"+
                velocidad+"~"+
                unit+"~"+
                datetime+"~"+
                ubicacion+"~"+
                operador+"~"+
                tipoEvento+"~"+
                codigoEvento+"~"+
                horaMotor+"~"+
                "0.00~"+
                "~"+
                observacion+"~"+
                "0~"+
                produce1+"~"+
                produce2+"~"+
                produce3+"~"+
                frente;
    }
}
