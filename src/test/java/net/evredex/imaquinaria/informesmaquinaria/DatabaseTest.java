/*
 * Checks the database layer through a started Main. A database file marked as schema version 8,
 * with a row in each of eight tables, is expected to come back with all eight tables empty. A
 * cEvento changed with setNewValues and saved with Update must be read back from tEventos under
 * the same id with its new values.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * tItems gets its own insert naming Tipo and Codigo; every other table here takes default
     * values.
     */
    private static final String[] TABLES = {"tEquipos", "tItems", "tActividades", "tTiempoPerdido", "tGrupoAcciones",
            "tEventos", "tGrupoActividad", "tGrupoTiempoPerdido"};

    @Test
    public void anOlderDatabaseIsRebuiltEmptyWhenMainOpensIt() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(DBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The file sits at DBHelper's own path and gets DBHelper's own schema, so it differs from
        // a current database only in the version number set below.
        new DBHelper(context).onCreate(old);
        for (String table : TABLES) {
            old.execSQL(table.equals("tItems") ? "insert into tItems (Tipo, Codigo) values ('LOTE', 'L100')"
                    : "insert into " + table + " default values");
        }
        old.setVersion(8);
        old.close();

        // Main opens the file during start, so the emptiness checked below comes from that
        // opening.
        TestApp.start();

        for (String table : TABLES) {
            assertEquals(table, 0, Utils.myDB.numberOfRows(table));
        }
    }

    @Test
    public void updateWritesTheNewValuesBackToTheEventsRow() {
        TestApp.seed();
        TestApp.start();
        Utils.myDB.updateMaquinaMotor("T01", 1300, 25);
        Maquina maquina = Utils.myDB.getMaquina("T01");
        // 1300 and 25 come back as doubles, which is why they read as 1300.0 and 25.0.
        assertEquals("1300.0 25.0", maquina.HoraMotor + " " + maquina.HoraMotor2);
        String[] cols = {"fechahora", "tipo", "codigo", "Operador", "Ubicacion", "HoraMotor", "CreadoEl", "Estado"};
        Utils.myDB.insert("tEventos", cols, new String[]{"2026/12/17 08:00", "INI", "", "Juan", "L100", "1200", "2026/12/17 08:00:00", "1"});
        Utils.myDB.insert("tEventos", cols, new String[]{"2026/12/17 09:00", "ACT", "01", "Juan", "L100", "1201", "2026/12/17 09:00:00", "1"});
        cEvento evento = Utils.myDB.getEvents().get(1);

        // The arguments are in the order the assertion reads them back: Codigo, Fechahora,
        // Operador, Ubicacion, HoraMotor and Produce1.
        evento.setNewValues("02", "2026/12/17 09:30", "Pedro", "L200", 1203.5, "7");
        assertTrue(evento.Update());

        ArrayList<cEvento> events = Utils.myDB.getEvents();
        assertEquals(2, events.size());
        cEvento read = events.get(1);
        // The idEvento is unchanged and there are still two events, so Update rewrote the ACT row
        // rather than adding one.
        assertEquals(evento.idEvento, read.idEvento);
        assertEquals("02 2026/12/17 09:30 Pedro L200 1203.5 7",
                read.Codigo + " " + read.Fechahora + " " + read.Operador + " " + read.Ubicacion + " " + read.HoraMotor + " " + read.Produce1);
    }
}
