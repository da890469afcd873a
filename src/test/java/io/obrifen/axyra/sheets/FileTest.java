/*
 * Writes workbooks, reopens them from files, bytes or streams, and checks what survives. The
 * features covered are password encryption, digital signatures, core and custom properties,
 * external links, XML maps, data connections, VBA modules and the streaming writer. Several tests
 * build their input directly with Apache POI, adding hand-written package parts through the part
 * and write helpers, so the reader is checked against files it did not produce itself. For the VBA
 * test, vbaProject and compress assemble a compound-file VBA project in memory. Each test writes
 * its own file under the JUnit temporary directory.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.DataConnection;
import io.obrifen.axyra.sheets.content.ExternalLink;
import io.obrifen.axyra.sheets.content.VbaModule;
import io.obrifen.axyra.sheets.content.XmlMap;
import io.obrifen.axyra.sheets.content.XmlMapBinding;
import io.obrifen.axyra.sheets.io.StreamRow;
import io.obrifen.axyra.sheets.io.StreamStyle;
import io.obrifen.axyra.sheets.io.StreamWorkbook;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** File jobs: encryption, signatures, properties, external links, XML maps, connections, VBA, streaming. */
class FileTest {

    /**
     * Default namespace declaration spliced into the root element of each hand-written
     * SpreadsheetML part below, so those elements sit in the main spreadsheet namespace.
     */
    private static final String SML = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";

    /**
     * JUnit injects a fresh temporary directory for each test, so the fixed file names used by
     * different tests cannot collide.
     */
    @TempDir
    Path dir;

    /**
     * The same encrypted file is opened both from its path and from its raw bytes with the format
     * named, so both decrypting entry points are checked; a wrong password must raise
     * AxyraIoException.
     */
    @Test
    void encryptedFileOpensOnlyWithItsPassword() throws Exception {
        Path file = dir.resolve("secret.xlsx");
        try (Workbook wb = Workbook.create()) {
            wb.sheet(0).cell(0, 0).setValue(CellValue.text("hidden"));
            wb.saveEncrypted(file, "s3cret");
        }
        // The bytes are read only after the saving workbook is closed, so they reflect the
        // finished file.
        byte[] bytes = Files.readAllBytes(file);
        try (Workbook a = Workbook.open(file, "s3cret"); Workbook b = Workbook.openBytes(bytes, "xlsx", "s3cret")) {
            assertEquals(CellValue.text("hidden"), a.sheet(0).cell(0, 0).value());
            assertEquals(CellValue.text("hidden"), b.sheet(0).cell(0, 0).value());
        }
        assertThrows(AxyraIoException.class, () -> Workbook.open(file, "wrong"));
    }

    /**
     * Both save routes, saveBytes and save to an OutputStream, must produce xlsx data that
     * openBytes and open from an InputStream read back. The cell at row 1, column 1 is away from
     * the origin, so a lost row or column offset would show.
     */
    @Test
    void bytesAndStreamsRoundTrip() throws Exception {
        try (Workbook wb = Workbook.create()) {
            wb.sheet(0).cell(1, 1).setValue(CellValue.number(7));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.save(out, "xlsx");
            try (Workbook a = Workbook.openBytes(wb.saveBytes("xlsx"), "xlsx");
                 Workbook b = Workbook.open(new ByteArrayInputStream(out.toByteArray()), "xlsx")) {
                assertEquals(CellValue.number(7), a.sheet(0).cell(1, 1).value());
                assertEquals(CellValue.number(7), b.sheet(0).cell(1, 1).value());
            }
        }
    }

    @Test
    void signatureVerifiesUntilTheContentChanges() throws Exception {
        // A fresh 2048-bit RSA key and a self-signed certificate are generated for each run. The
        // certificate is valid from one day (86,400,000 ms) before now to one day after, so the
        // signature is checked inside its validity window.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=Axyra Tester");
        long now = System.currentTimeMillis();
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86_400_000L),
                new Date(now + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        // The JCA encoding of an RSA private key is DER; one sign call below takes it raw and
        // another takes it wrapped as PEM.
        byte[] key = pair.getPrivate().getEncoded();
        Path signed = dir.resolve("signed.xlsx");
        try (Workbook wb = Workbook.create()) {
            wb.sheet(0).cell(0, 0).setValue(CellValue.number(42));
            // An unsigned workbook reports an empty list, not null.
            assertEquals(List.of(), wb.signatures());
            // Passing the certificate bytes in place of the private key must be rejected.
            assertThrows(AxyraException.class, () -> wb.sign(cert, cert));
            // One overload writes a signed file from PEM inputs, and the other returns signed
            // bytes from DER inputs; both results are verified as VALID.
            wb.sign(signed, pem("PRIVATE KEY", key), pem("CERTIFICATE", cert));
            try (Workbook der = Workbook.openBytes(wb.sign(key, cert), "xlsx")) {
                assertEquals(SignatureInfo.Status.VALID, der.signatures().get(0).status());
            }
        }
        try (Workbook wb = Workbook.open(signed)) {
            SignatureInfo sig = wb.signatures().get(0);
            assertEquals(SignatureInfo.Status.VALID, sig.status());
            assertEquals("CN=Axyra Tester", sig.signerName());
            assertTrue(sig.algorithm().contains("sha256"), sig.algorithm());
            assertFalse(sig.signedAt().isEmpty());
            // Editing a cell after opening turns the status to INVALID, so the status is worked
            // out from the current content at each call, not fixed when the file was opened.
            wb.sheet(0).cell(0, 0).setValue(CellValue.number(43));
            assertEquals(SignatureInfo.Status.INVALID, wb.signatures().get(0).status());
        }
    }

    /**
     * Wraps DER bytes in PEM armour; the MIME encoder splits the base64 text into 76-character
     * lines separated by CRLF.
     */
    private static byte[] pem(String type, byte[] der) {
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type
                + "-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Setting "Rate" a second time replaces its value and keeps its place: the list read back has
     * Rate second, holding 3.5. "Gone" is added and removed, so the first remove returns true and
     * the second returns false.
     */
    @Test
    void coreAndCustomPropertiesSurviveSaveAndOpen() throws Exception {
        Path file = dir.resolve("props.xlsx");
        try (Workbook wb = Workbook.create()) {
            wb.setTitle("Budget");
            wb.setSubject("Plans");
            wb.setAuthor("Ann");
            wb.setKeywords("money, plans");
            wb.setComments("draft");
            wb.setCustomProperty("Dept", "Sales");
            wb.setCustomProperty("Rate", 2.5);
            wb.setCustomProperty("Final", true);
            wb.setCustomProperty("Due", LocalDate.of(2024, 5, 31));
            wb.setCustomProperty("Rate", 3.5);
            wb.setCustomProperty("Gone", "x");
            assertTrue(wb.removeCustomProperty("Gone"));
            assertFalse(wb.removeCustomProperty("Gone"));
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(List.of("Budget", "Plans", "Ann", "money, plans", "draft"),
                    List.of(wb.title(), wb.subject(), wb.author(), wb.keywords(), wb.comments()));
            assertEquals(List.of(new CustomProperty("Dept", new CustomProperty.Text("Sales")),
                    new CustomProperty("Rate", new CustomProperty.Number(3.5)),
                    new CustomProperty("Final", new CustomProperty.Bool(true)),
                    new CustomProperty("Due", new CustomProperty.Date(LocalDate.of(2024, 5, 31)))), wb.customProperties());
        }
        // The date property is inspected raw through POI. It must be stored as a filetime at
        // midnight UTC, not as text.
        try (XSSFWorkbook poi = new XSSFWorkbook(new ByteArrayInputStream(Files.readAllBytes(file)))) {
            assertEquals("2024-05-31T00:00:00Z",
                    poi.getProperties().getCustomProperties().getProperty("Due").xgetFiletime().getStringValue());
        }
    }

    @Test
    void externalLinksAreListedRepointedAndRemoved() throws Exception {
        Path file = dir.resolve("links.xlsx");
        try (XSSFWorkbook poi = new XSSFWorkbook(); XSSFWorkbook other = new XSSFWorkbook()) {
            poi.createSheet("Main");
            other.createSheet("Data");
            // POI records the link to a second workbook, and cacheData seeds one cached value for
            // its sheet "Data", giving the reader one link with one sheet name.
            poi.linkExternalWorkbook("other.xlsx", other);
            poi.getExternalLinksTable(0).cacheData("Data", 1, "A1", "5");
            write(poi, file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(1, wb.externalLinkCount());
            assertEquals(List.of(new ExternalLink(0, "other.xlsx", List.of("Data"), 1, List.of())), wb.externalLinks());
            assertTrue(wb.setExternalLinkSource(0, "moved.xlsx"));
            // Index 1 does not exist, so repointing it returns false, reading it returns null and,
            // after reopening, removing it returns false.
            assertFalse(wb.setExternalLinkSource(1, "x.xlsx"));
            assertEquals(null, wb.externalLinkSource(1));
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals("moved.xlsx", wb.externalLinkSource(0));
            assertFalse(wb.removeExternalLink(1));
            // Removing the only link at index 0 succeeds, and after saving the file holds no
            // links.
            assertTrue(wb.removeExternalLink(0));
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(0, wb.externalLinkCount());
        }
    }

    @Test
    void xmlMapsAreReadWithTheirBindings() throws Exception {
        Path file = dir.resolve("map.xlsx");
        String xsd = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><xsd:element name=\"order\"/></xsd:schema>";
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            poi.createSheet("Orders");
            // The map definition part hangs off the workbook part, while the single-cell binding
            // part below hangs off the sheet part. The binding's mapId 1 refers to the Map with ID
            // 1 in this part.
            part(poi, poi.getPackagePart(), "/xl/xmlMaps.xml", XSSFRelation.CUSTOM_XML_MAPPINGS,
                    "<MapInfo " + SML + " SelectionNamespaces=\"\"><Schema ID=\"Schema1\">" + xsd + "</Schema>"
                    + "<Map ID=\"1\" Name=\"order_Map\" RootElement=\"order\" SchemaID=\"Schema1\"/></MapInfo>");
            part(poi, poi.getSheetAt(0).getPackagePart(), "/xl/tables/tableSingleCells1.xml", XSSFRelation.SINGLE_XML_CELLS,
                    "<singleXmlCells " + SML + "><singleXmlCell id=\"1\" r=\"B2\" connectionId=\"0\"><xmlCellPr id=\"1\">"
                    + "<xmlPr mapId=\"1\" xpath=\"/order/total\" xmlDataType=\"decimal\"/></xmlCellPr></singleXmlCell></singleXmlCells>");
            write(poi, file);
        }
        try (Workbook wb = Workbook.open(file)) {
            XmlMap map = wb.xmlMaps().get(0);
            assertEquals(List.of(1, "order_Map", "order", "Schema1"), List.of(map.id(), map.name(), map.rootElement(), map.schemaId()));
            assertTrue(map.schema().contains("name=\"order\""), map.schema());
            // The reader resolves the bound cell B2 on its owning sheet to the reference
            // "Orders!B2". Attributes missing from the XML come back as empty strings.
            assertEquals(List.of(new XmlMapBinding("", "/order/total", "decimal", "", "Orders!B2")), map.bindings());
        }
    }

    @Test
    void connectionsAreReadAndEdited() throws Exception {
        Path file = dir.resolve("conn.xlsx");
        try (XSSFWorkbook poi = new XSSFWorkbook()) {
            poi.createSheet("Data");
            // A null relation makes part() use the connections content type and relationship
            // strings. Connection type 1 is expected back as "odbc" and type 4 as "web".
            part(poi, poi.getPackagePart(), "/xl/connections.xml", null,
                    "<connections " + SML + "><connection id=\"1\" name=\"Sales\" type=\"1\"><dbPr connection=\"DSN=sales\""
                    + " command=\"SELECT * FROM t\"/></connection><connection id=\"2\" name=\"Feed\" type=\"4\">"
                    + "<webPr url=\"feed.xml\"/></connection></connections>");
            write(poi, file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(List.of(new DataConnection(1, "Sales", "odbc", "SELECT * FROM t", "DSN=sales"),
                    new DataConnection(2, "Feed", "web", "", "")), wb.connections());
            assertTrue(wb.setConnectionCommand("Sales", "SELECT 1"));
            assertTrue(wb.setConnectionString("Sales", "DSN=new"));
            // Editing fails, returning false, both for a connection without dbPr ("Feed") and for
            // an unknown name ("Nope"); only "Sales" changes.
            assertFalse(wb.setConnectionCommand("Feed", "SELECT 2"));
            assertFalse(wb.setConnectionString("Nope", "x"));
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            assertEquals(new DataConnection(1, "Sales", "odbc", "SELECT 1", "DSN=new"), wb.connections().get(0));
        }
    }

    @Test
    void vbaModulesAreReadFromTheProject() throws Exception {
        Path file = dir.resolve("macros.xlsm");
        // An XLSM workbook gets a vbaProject.bin part with the VBA content type, linked from the
        // workbook part by the VBA relationship.
        try (XSSFWorkbook poi = new XSSFWorkbook(XSSFWorkbookType.XLSM)) {
            poi.createSheet("Sheet1");
            PackagePartName name = PackagingURIHelper.createPartName("/xl/vbaProject.bin");
            PackagePart part = poi.getPackage().createPart(name, XSSFRelation.VBA_MACROS.getContentType());
            try (OutputStream out = part.getOutputStream()) {
                out.write(vbaProject());
            }
            poi.getPackagePart().addRelationship(name, TargetMode.INTERNAL, XSSFRelation.VBA_MACROS.getRelation());
            write(poi, file);
        }
        try (Workbook wb = Workbook.open(file)) {
            // Each module's kind matches its PROJECT line: Module= gives "standard" and Class=
            // gives "class". Each source is the decompressed module stream.
            assertEquals(List.of(new VbaModule("Class1", "class", "Public Total As Double\r\n"),
                    new VbaModule("Module1", "standard", "Sub Hello()\r\nEnd Sub\r\n")), wb.vbaModules());
        }
    }

    /** A VBA project: PROJECT stream, VBA/dir and one compressed stream per module. */
    private static byte[] vbaProject() throws Exception {
        // Each entry pairs a module name with its source; lines end with CRLF.
        String[][] modules = {{"Module1", "Sub Hello()\r\nEnd Sub\r\n"}, {"Class1", "Public Total As Double\r\n"}};
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            DirectoryEntry vba = fs.getRoot().createDirectory("VBA");
            // 256 bytes is enough room. Each module record group takes 2+4+7, plus 2+4+14, plus
            // 2+4+4, which is 43 bytes for a seven-letter name, so two modules take 86 bytes and
            // the final record brings the total to 92.
            ByteBuffer dir = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
            for (String[] m : modules) {
                byte[] ascii = m[0].getBytes(StandardCharsets.US_ASCII);
                byte[] utf16 = m[0].getBytes(StandardCharsets.UTF_16LE);
                // Each dir record is a 2-byte id, a 4-byte length and the payload; the module name
                // is written once as ASCII and once as UTF-16LE, where each character takes two
                // bytes.
                dir.putShort((short) 0x1A).putInt(ascii.length).put(ascii).putShort((short) 0x32).putInt(utf16.length).put(utf16);
                // A record with a 4-byte payload holding zero.
                dir.putShort((short) 0x31).putInt(4).putInt(0);
                // The stream is named after the module, matching the name in dir, and holds the
                // source compressed.
                vba.createDocument(m[0], new ByteArrayInputStream(compress(m[1].getBytes(StandardCharsets.US_ASCII))));
            }
            // A zero-length record closes the record list.
            dir.putShort((short) 0x10).putInt(0);
            // Only the bytes written so far, up to position(), are compressed, not the whole
            // 256-byte buffer.
            vba.createDocument("dir", new ByteArrayInputStream(compress(java.util.Arrays.copyOf(dir.array(), dir.position()))));
            // Unlike dir and the module streams, PROJECT is stored as plain uncompressed text.
            fs.getRoot().createDocument("PROJECT", new ByteArrayInputStream(
                    "Module=Module1\r\nClass=Class1\r\n".getBytes(StandardCharsets.US_ASCII)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            fs.writeFilesystem(out);
            return out.toByteArray();
        }
    }

    /** MS-OVBA compressed container: one compressed chunk of literal tokens (data under 3.5 KB). */
    private static byte[] compress(byte[] data) {
        // The input is split into groups of up to eight bytes, and each group is preceded by a
        // zero flag byte, so every byte after it is a literal. For example, the 24-byte source
        // "Public Total As Double\r\n" gives three groups, a 27-byte chunk and a header of 0xB000
        // | 26.
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += 8) {
            chunk.write(0);
            chunk.write(data, i, Math.min(8, data.length - i));
        }
        // The chunk size minus one goes in the low bits of the 16-bit header, which limits the
        // input to the small sizes noted above.
        int header = 0xB000 | (chunk.size() - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single byte of 1 leads the container, followed by the header, written little-endian
        // (low byte first), and then the chunk.
        out.write(1);
        out.write(header & 0xFF);
        out.write(header >> 8);
        out.writeBytes(chunk.toByteArray());
        return out.toByteArray();
    }

    /**
     * Creates a package part named name, writes the XML to it as UTF-8, and links it from the part
     * from with an internal relationship. When rel is null, the connections content type and
     * relationship are used instead.
     */
    private static void part(XSSFWorkbook poi, PackagePart from, String name, XSSFRelation rel, String xml) throws Exception {
        PackagePartName pn = PackagingURIHelper.createPartName(name);
        PackagePart p = poi.getPackage().createPart(pn, rel == null
                ? "application/vnd.openxmlformats-officedocument.spreadsheetml.connections+xml" : rel.getContentType());
        try (OutputStream out = p.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        from.addRelationship(pn, TargetMode.INTERNAL, rel == null
                ? "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections" : rel.getRelation());
    }

    private static void write(XSSFWorkbook poi, Path file) throws Exception {
        // Closing the stream at the end of the try block completes the file before any test opens
        // it.
        try (OutputStream out = Files.newOutputStream(file)) {
            poi.write(out);
        }
    }

    @Test
    void streamedRowsOpenAsAWorkbook() {
        Path file = dir.resolve("stream.xlsx");
        // Sheets must be started before rows are written, and finish ends the file. In each row,
        // the add calls fill the next column, skip leaves column 3 empty, and setFormula writes to
        // an explicit column.
        try (StreamWorkbook sw = StreamWorkbook.create(file)) {
            int style = sw.addStyle(StreamStyle.defaults().withNumberFormat("0.00").withBold());
            sw.startSheet("Data");
            for (int i = 0; i < 1500; i++) {
                // Column 4 of row i holds the formula =A(i+1)*2, so row 1499 holds A1500*2, which
                // is stored without the leading '=' and worth 2998. The last formula, in column 5,
                // carries the value 1 and the bold "0.00" style, which reads back as "1.00".
                StreamRow row = sw.row(i).addNumber(i).addText("r" + i).addBoolean(i % 2 == 0).skip()
                        .setFormula(4, "=A" + (i + 1) + "*2").setFormula(5, "A1+1", 1, style);
                row.commit();
            }
            // Writing column 0 twice keeps the second value, 2. Row 1502 is committed before row
            // 1501, and both rows are still read back.
            sw.row(1502).setNumber(0, 1).setNumber(0, 2).commit();
            sw.row(1501).addText("before").commit();
            sw.startSheet("Second");
            sw.row(0).addText("x").commit();
            sw.finish();
        }
        try (Workbook wb = Workbook.open(file)) {
            Sheet s = wb.sheet(0);
            assertEquals(List.of("Data", "Second"), List.of(s.name(), wb.sheet(1).name()));
            assertEquals(List.of(CellValue.number(1499), CellValue.text("r1499"), CellValue.bool(false), CellValue.blank(),
                    CellValue.number(2998)), List.of(s.cell(1499, 0).value(), s.cell(1499, 1).value(),
                    s.cell(1499, 2).value(), s.cell(1499, 3).value(), s.cell(1499, 4).value()));
            assertEquals("A1500*2", s.cell(1499, 4).formula());
            assertEquals("1.00", s.cell(3, 5).formattedText());
            assertEquals(CellValue.number(2), s.cell(1502, 0).value());
            assertEquals(CellValue.text("before"), s.cell(1501, 0).value());
        }
        // Passing a directory as the target file must make the streaming writer fail with
        // AxyraIoException.
        assertThrows(AxyraIoException.class, () -> {
            try (StreamWorkbook sw = StreamWorkbook.create(dir)) {
                sw.startSheet("Data");
                sw.finish();
            }
        });
    }
}
