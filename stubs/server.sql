-- Data of the stand-in SOAP server (server.py): the tables that the app's getTableFromServer reads,
-- and the terminals that getTerminalConfig knows. The rows belong to client IPG, but for one group of
-- another client, which the client filter must leave out.
CREATE TABLE tGrupos (idGrupo INTEGER PRIMARY KEY, GrupoNombre TEXT, idCliente TEXT);
CREATE TABLE tEquipos (CodigoUsuario TEXT PRIMARY KEY, Descripcion TEXT, idGrupo INTEGER, HoraMotor TEXT, HoraMotor2 TEXT,
    Consume TEXT, Consume2 TEXT, Produce TEXT, Produce2 TEXT, Produce3 TEXT, Frente TEXT, IdCliente TEXT);
CREATE TABLE tItems (Tipo TEXT, Codigo TEXT, Descripcion TEXT, Otros1 TEXT, Otros2 TEXT, idCliente TEXT);
CREATE TABLE tActividades (idActividad TEXT, NombreActividad TEXT, NombreCorto TEXT, idCliente TEXT);
CREATE TABLE tTiempoPerdido (idTiempoPerdido TEXT, NombreTP TEXT, NombreCorto TEXT, idCliente TEXT);
CREATE TABLE tGrupoAcciones (idGrupoAcciones INTEGER PRIMARY KEY, idGrupo INTEGER, Tipo TEXT, Posicion INTEGER,
    idActividad TEXT, idTiempoPerdido TEXT, Etiqueta TEXT);
CREATE TABLE tGrupoActividad (idGrupoActividad INTEGER PRIMARY KEY, idGrupo INTEGER, idActividad TEXT, Activo INTEGER);
CREATE TABLE tGrupoTiempoPerdido (idGrupoTiempoPerdido INTEGER PRIMARY KEY, idGrupo INTEGER, idTiempoPerdido TEXT, Activo INTEGER);
CREATE TABLE tTerminales (TerminalId TEXT PRIMARY KEY, ClientId TEXT, ClientName TEXT, Server TEXT, PingTime TEXT,
    EquipmentId TEXT, Activo INTEGER);
-- what the terminals have posted: the first field of each message is CHG, PING or BACK
CREATE TABLE tMensajes (idMensaje INTEGER PRIMARY KEY AUTOINCREMENT, IdTerminal TEXT, Mensaje TEXT);

INSERT INTO tGrupos VALUES (1, 'Tractores', 'IPG'), (2, 'Cosechadoras', 'IPG'), (3, 'Camiones', 'OTRO');
INSERT INTO tEquipos VALUES
    ('T01', 'Tractor 01', 1, '1200.5', NULL, 'Diesel', NULL, NULL, NULL, NULL, 'Norte', 'IPG'),
    ('T02', 'Tractor 02', 1, NULL, NULL, 'Diesel', NULL, NULL, NULL, NULL, NULL, 'IPG'),
    ('C01', 'Cosechadora 01', 2, '850', '0', 'Diesel', NULL, 'Toneladas', NULL, NULL, 'Sur', 'IPG'),
    ('K01', 'Camion 01', 3, '100', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'OTRO');
INSERT INTO tItems VALUES
    ('LOTE', 'L100', 'Lote 100', NULL, NULL, 'IPG'),
    ('LOTE', 'L200', 'Lote 200', 'Finca Sur', NULL, 'IPG'),
    ('LOTE', 'L900', 'Lote 900', NULL, NULL, 'OTRO');
INSERT INTO tActividades VALUES
    ('01', 'Arado', 'ARA', 'IPG'), ('02', 'Rastra', 'RAS', 'IPG'), ('03', 'Siembra', 'SIE', 'IPG'),
    ('10', 'Cosecha', 'COS', 'IPG'), ('90', 'Transporte', 'TRA', 'OTRO');
INSERT INTO tTiempoPerdido VALUES
    ('50', 'Mantenimiento', 'MAN', 'IPG'), ('51', 'Falla mecanica', 'FAL', 'IPG'), ('52', 'Lluvia', 'LLU', 'IPG'),
    ('53', 'Almuerzo', 'ALM', 'IPG'), ('99', 'Espera', 'ESP', 'OTRO');
INSERT INTO tGrupoAcciones VALUES
    (1, 1, 'ACT', 1, '01', NULL, 'Arado'), (2, 1, 'ACT', 2, '02', NULL, 'Rastra'), (3, 1, 'TP', 1, NULL, '50', 'Mant.'),
    (4, 1, 'TP', 2, NULL, '53', 'Almuerzo'), (5, 2, 'ACT', 1, '10', NULL, 'Cosecha'), (6, 2, 'TP', 1, NULL, '52', 'Lluvia'),
    (7, 3, 'ACT', 1, '90', NULL, 'Transporte');
INSERT INTO tGrupoActividad VALUES (1, 1, '01', 1), (2, 1, '02', 1), (3, 1, '03', 1), (4, 1, '10', 0), (5, 2, '10', 1), (6, 3, '90', 1);
INSERT INTO tGrupoTiempoPerdido VALUES (1, 1, '50', 1), (2, 1, '51', 1), (3, 1, '53', 1), (4, 2, '51', 1), (5, 2, '52', 1), (6, 3, '99', 1);
INSERT INTO tTerminales VALUES
    ('ABCD-1234-EF56-7890', 'IPG', 'Ingenio IPG', 'localhost:8080', '60', 'T01', 1),
    ('0000-0000-0000-0000', 'IPG', 'Ingenio IPG', 'localhost:8080', '60', 'T02', 0);
