/*
 * Implements workbook file operations on Apache POI for books reached by a long handle through
 * Book.of. It covers opening and saving password-encrypted packages, XAdES signing and signature
 * checks, core and custom document properties, external links, XML maps, data connections and VBA
 * module source. Listing methods return JSON array strings built with Book.JSON. Signature methods
 * work on a separate OPC package opened from the book's current bytes and reverted in a finally
 * block. Streaming writers live in a concurrent map keyed by an atomic counter; a row can only be
 * written after a sheet is started, and the writer is finished and then closed.
 */
package io.obrifen.axyra.stub;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraIoException;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.poifs.macros.Module;
import org.apache.poi.poifs.macros.VBAMacroReader;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.ExternalLinksTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFMap;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFTableColumn;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.helpers.XSSFSingleXmlCell;
import org.apache.poi.xssf.usermodel.helpers.XSSFXmlColumnPr;
import org.apache.xmlbeans.XmlCursor;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalBook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalReferences;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalRow;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalSheetData;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalSheetName;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import javax.xml.crypto.MarshalException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine (tests and the example only), file part on Apache POI: encrypted
 * files, XAdES signatures, core and custom document properties, external links, XML maps, data
 * connections, VBA source and the streaming writer.
 */
public final class FileNatives {

    private static final String CONNECTIONS_REL =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections";
    private static final String DSIG_NS = "http://schemas.openxmlformats.org/package/2006/digital-signature";
    /** Connection kinds by the connection's type attribute (1-based). */
    private static final String[] CONNECTION_KINDS = {"other", "odbc", "dao", "file", "web", "oledb", "text", "ado", "dsp"};
    private static final Map<Long, Stream> STREAMS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_STREAM = new AtomicLong(1);

    private FileNatives() {}

    // ---- Encrypted files ----

    public static long nativeOpenPassword(String path, String password) {
        byte[] data;
        try {
            data = Files.readAllBytes(Path.of(path));
        } catch (IOException e) {
            throw new AxyraIoException("cannot open " + path + ": " + e.getMessage(), e);
        }
        return openEncrypted(data, password);
    }

    public static long nativeOpenBytesPassword(byte[] data, String format, String password) {
        CoreNatives.checkFormat(format);
        return openEncrypted(data, password);
    }

    /** Opens an encrypted package (OLE2 container); a plain package opens as it is, like POI's factory. */
    private static long openEncrypted(byte[] data, String password) {
        try {
            if (FileMagic.valueOf(data) != FileMagic.OLE2) {
                return CoreNatives.nativeOpenBytes(data, null);
            }
            try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(data))) {
                Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
                if (!decryptor.verifyPassword(password)) {
                    throw new AxyraIoException("wrong password for the encrypted workbook");
                }
                try (InputStream in = decryptor.getDataStream(fs)) {
                    return Book.register(Book.read(in));
                }
            }
        } catch (AxyraIoException e) {
            throw e;
        } catch (IOException | java.security.GeneralSecurityException | RuntimeException e) {
            throw new AxyraIoException("cannot open encrypted workbook: " + e.getMessage(), e);
        }
    }

    public static void nativeSaveEncrypted(long handle, String path, String password) {
        Book book = Book.of(handle);
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
            encryptor.confirmPassword(password);
            try (OutputStream out = encryptor.getDataStream(fs)) {
                book.write(out);
            }
            try (OutputStream file = Files.newOutputStream(Path.of(path))) {
                fs.writeFilesystem(file);
            }
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new AxyraIoException("cannot save encrypted " + path + ": " + e.getMessage(), e);
        }
    }

    // ---- Signatures ----

    /** Signs the workbook as it is now (XAdES over the package) and returns the signed bytes. */
    public static byte[] nativeSignSaveBytes(long handle, byte[] privateKey, byte[] certificate) {
        Book book = Book.of(handle);
        SignatureConfig config = new SignatureConfig();
        config.setKey(privateKey(privateKey));
        config.setSigningCertificateChain(List.of(certificate(certificate)));
        OPCPackage pkg = openPackage(book.toBytes());
        try {
            SignatureInfo si = new SignatureInfo();
            si.setSignatureConfig(config);
            si.setOpcPackage(pkg);
            si.confirmSignature();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pkg.save(out);
            return out.toByteArray();
        } catch (IOException | javax.xml.crypto.dsig.XMLSignatureException | MarshalException e) {
            throw new AxyraException("cannot sign workbook: " + e.getMessage(), e);
        } finally {
            pkg.revert();
        }
    }

    /**
     * The signatures of the workbook as it would be saved now, each verified against the current
     * content: an edit after signing makes the signature INVALID.
     */
    public static String nativeSignatures(long handle) {
        Book book = Book.of(handle);
        ArrayNode out = Book.JSON.createArrayNode();
        OPCPackage pkg = openPackage(book.toBytes());
        try {
            SignatureInfo si = new SignatureInfo();
            si.setSignatureConfig(new SignatureConfig());
            si.setOpcPackage(pkg);
            for (SignaturePart sp : si.getSignatureParts()) {
                ObjectNode n = out.addObject();
                Document doc;
                try (InputStream in = sp.getPackagePart().getInputStream()) {
                    doc = dom(in);
                }
                Node cert = first(doc, "*", "X509Certificate");
                n.put("signer", cert == null ? "" : certificate(Base64.getMimeDecoder()
                        .decode(cert.getTextContent().trim())).getSubjectX500Principal().getName());
                Node method = first(doc, "*", "SignatureMethod");
                String uri = method == null ? "" : ((Element) method).getAttribute("Algorithm");
                n.put("algorithm", uri.substring(uri.indexOf('#') + 1));
                Node time = first(doc, DSIG_NS, "Value");
                n.put("signedAt", time == null ? "" : time.getTextContent().trim());
                try {
                    boolean valid = sp.validate();
                    n.put("status", valid ? "VALID" : "INVALID");
                    n.put("detail", valid ? "signature and digests verify" : "a digest or the signature value does not match");
                } catch (RuntimeException e) {
                    n.put("status", e.getCause() instanceof MarshalException ? "UNSUPPORTED" : "INVALID");
                    n.put("detail", String.valueOf(e.getMessage()));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new AxyraException("cannot read signatures: " + e.getMessage(), e);
        } finally {
            pkg.revert();
        }
        return out.toString();
    }

    private static OPCPackage openPackage(byte[] data) {
        try {
            return OPCPackage.open(new ByteArrayInputStream(data));
        } catch (IOException | org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new AxyraIoException("cannot read package: " + e.getMessage(), e);
        }
    }

    /** A private key as PKCS#8 DER, or PEM (PKCS#8 or a traditional key pair). */
    private static PrivateKey privateKey(byte[] data) {
        try {
            Object o = data;
            String text = new String(data, StandardCharsets.US_ASCII);
            if (text.contains("-----BEGIN")) {
                try (PEMParser parser = new PEMParser(new StringReader(text))) {
                    o = parser.readObject();
                }
            }
            if (o instanceof PEMKeyPair pair) {
                o = pair.getPrivateKeyInfo();
            }
            return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(o));
        } catch (IOException | RuntimeException e) {
            throw new AxyraException("not a private key (PKCS#8 DER or PEM): " + e.getMessage(), e);
        }
    }

    /** An X.509 certificate as DER or PEM. */
    private static X509Certificate certificate(byte[] data) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
        } catch (java.security.cert.CertificateException | RuntimeException e) {
            throw new AxyraException("not an X.509 certificate (DER or PEM): " + e.getMessage(), e);
        }
    }

    // ---- Core and custom properties ----

    public static String nativeGetDocProperty(long handle, String kind) {
        POIXMLProperties.CoreProperties p = Book.of(handle).wb.getProperties().getCoreProperties();
        return switch (kind) {
            case "title" -> p.getTitle();
            case "subject" -> p.getSubject();
            case "creator" -> p.getCreator();
            case "keywords" -> p.getKeywords();
            case "description" -> p.getDescription();
            default -> throw new AxyraException("unknown document property: " + kind);
        };
    }

    public static void nativeSetDocProperty(long handle, String kind, String value) {
        POIXMLProperties.CoreProperties p = Book.of(handle).wb.getProperties().getCoreProperties();
        switch (kind) {
            case "title" -> p.setTitle(value);
            case "subject" -> p.setSubjectProperty(value);
            case "creator" -> p.setCreator(value);
            case "keywords" -> p.setKeywords(value);
            case "description" -> p.setDescription(value);
            default -> throw new AxyraException("unknown document property: " + kind);
        }
    }

    /** Custom properties by their vt element: text, number, bool, date, else the element name as tag. */
    public static String nativeCustomPropertiesJson(long handle) {
        ArrayNode out = Book.JSON.createArrayNode();
        for (CTProperty p : custom(handle).getPropertyList()) {
            String tag = "";
            String text = "";
            try (XmlCursor c = p.newCursor()) {
                if (c.toFirstChild()) {
                    tag = c.getName().getLocalPart();
                    text = c.getTextValue();
                }
            }
            ObjectNode n = out.addObject().put("name", p.getName());
            switch (tag) {
                case "lpwstr", "lpstr", "bstr" -> n.put("type", "text").put("value", text);
                case "r4", "r8", "i1", "i2", "i4", "i8", "int", "ui1", "ui2", "ui4", "ui8", "uint", "decimal" ->
                        n.put("type", "number").put("value", Double.parseDouble(text.trim()));
                case "bool" -> n.put("type", "bool").put("value", text.trim().equals("true") || text.trim().equals("1"));
                case "filetime", "date" -> n.put("type", "date").put("value", text.trim());
                default -> n.put("type", "other").put("tag", tag).put("value", text);
            }
        }
        return out.toString();
    }

    public static void nativeSetCustomPropertyText(long handle, String name, String text) {
        property(handle, name).setLpwstr(text);
    }

    public static void nativeSetCustomPropertyNumber(long handle, String name, double number) {
        property(handle, name).setR8(number);
    }

    public static void nativeSetCustomPropertyBool(long handle, String name, boolean flag) {
        property(handle, name).setBool(flag);
    }

    /** Stores the date (yyyy-MM-dd) as a vt:filetime, a full date-time at midnight UTC. */
    public static void nativeSetCustomPropertyDate(long handle, String name, String isoDate) {
        LocalDate date = LocalDate.parse(isoDate);
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(ZoneOffset.UTC));
        cal.clear();
        cal.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), 0, 0, 0);
        cal.set(Calendar.ZONE_OFFSET, 0);
        property(handle, name).setFiletime(cal);
    }

    /** The custom property {@code name} with no value: the existing one emptied in place, else a new one at the end. */
    private static CTProperty property(long handle, String name) {
        CTProperties props = custom(handle);
        int pid = 1;
        int at = -1;
        for (int i = 0; i < props.sizeOfPropertyArray(); i++) {
            pid = Math.max(pid, props.getPropertyArray(i).getPid());
            at = name.equals(props.getPropertyArray(i).getName()) ? i : at;
        }
        if (at >= 0) {
            pid = props.getPropertyArray(at).getPid() - 1;
            props.removeProperty(at);
        }
        CTProperty p = at >= 0 ? props.insertNewProperty(at) : props.addNewProperty();
        p.setPid(pid + 1);
        p.setFmtid(POIXMLProperties.CustomProperties.FORMAT_ID);
        p.setName(name);
        return p;
    }

    public static boolean nativeRemoveCustomProperty(long handle, String name) {
        CTProperties props = custom(handle);
        for (int i = 0; i < props.sizeOfPropertyArray(); i++) {
            if (name.equals(props.getPropertyArray(i).getName())) {
                props.removeProperty(i);
                return true;
            }
        }
        return false;
    }

    private static CTProperties custom(long handle) {
        return Book.of(handle).wb.getProperties().getCustomProperties().getUnderlyingProperties();
    }

    // ---- External links ----

    public static int nativeExternalLinkCount(long handle) {
        return Book.of(handle).wb.getExternalLinksTables().size();
    }

    public static String nativeExternalLinksJson(long handle) {
        ArrayNode out = Book.JSON.createArrayNode();
        List<ExternalLinksTable> links = Book.of(handle).wb.getExternalLinksTables();
        for (int i = 0; i < links.size(); i++) {
            CTExternalBook book = links.get(i).getCTExternalLink().getExternalBook();
            ObjectNode n = out.addObject().put("index", i).put("name", book == null ? "" : links.get(i).getLinkedFileName());
            ArrayNode names = n.putArray("sheetNames");
            ArrayNode errors = n.putArray("refreshErrorSheets");
            int cached = 0;
            if (book != null && book.isSetSheetNames()) {
                for (CTExternalSheetName s : book.getSheetNames().getSheetNameArray()) {
                    names.add(s.getVal());
                }
            }
            if (book != null && book.isSetSheetDataSet()) {
                for (CTExternalSheetData data : book.getSheetDataSet().getSheetDataArray()) {
                    for (CTExternalRow row : data.getRowArray()) {
                        cached += row.sizeOfCellArray();
                    }
                    if (data.getRefreshError()) {
                        errors.add(data.getSheetId());
                    }
                }
            }
            n.put("cachedValueCount", cached);
        }
        return out.toString();
    }

    /** Drops the link's externalReference entry, its relationship and its part. */
    public static boolean nativeRemoveExternalLink(long handle, int index) {
        Book book = Book.of(handle);
        XSSFWorkbook wb = book.wb;
        List<ExternalLinksTable> links = wb.getExternalLinksTables();
        if (index < 0 || index >= links.size()) {
            return false;
        }
        ExternalLinksTable link = links.remove(index);
        String id = wb.getRelationId(link);
        CTExternalReferences refs = wb.getCTWorkbook().getExternalReferences();
        for (int i = refs.sizeOfExternalReferenceArray() - 1; i >= 0; i--) {
            if (refs.getExternalReferenceArray(i).getId().equals(id)) {
                refs.removeExternalReference(i);
            }
        }
        if (refs.sizeOfExternalReferenceArray() == 0) {
            wb.getCTWorkbook().unsetExternalReferences();
        }
        try {
            // POI offers no public removal of a related part; its own (protected) one does it all.
            Method remove = POIXMLDocumentPart.class.getDeclaredMethod("removeRelation", POIXMLDocumentPart.class);
            remove.setAccessible(true);
            remove.invoke(wb, link);
        } catch (ReflectiveOperationException e) {
            throw new AxyraException("cannot remove external link: " + e, e);
        }
        book.changed();
        return true;
    }

    public static boolean nativeSetExternalLinkSource(long handle, int index, String newSource) {
        List<ExternalLinksTable> links = Book.of(handle).wb.getExternalLinksTables();
        if (index < 0 || index >= links.size()) {
            return false;
        }
        try {
            links.get(index).setLinkedFileName(newSource);
        } catch (IllegalArgumentException e) {
            throw new AxyraException("invalid link source: " + newSource, e);
        }
        return true;
    }

    public static String nativeExternalLinkSource(long handle, int index) {
        List<ExternalLinksTable> links = Book.of(handle).wb.getExternalLinksTables();
        return index < 0 || index >= links.size() ? null : links.get(index).getLinkedFileName();
    }

    // ---- XML maps ----

    public static String nativeXmlMapsJson(long handle) {
        ArrayNode out = Book.JSON.createArrayNode();
        for (XSSFMap map : Book.of(handle).wb.getCustomXMLMappings()) {
            CTMap m = map.getCtMap();
            ObjectNode n = out.addObject().put("id", m.getID()).put("name", m.getName())
                    .put("rootElement", m.getRootElement()).put("schemaId", m.getSchemaID()).put("schema", schema(map));
            ArrayNode bindings = n.putArray("bindings");
            for (XSSFSingleXmlCell c : map.getRelatedSingleXMLCell()) {
                XSSFCell cell = c.getReferencedCell();
                bindings.addObject().put("xpath", c.getXpath()).put("dataType", c.getXmlDataType())
                        .put("cellRef", new CellReference(cell.getSheet().getSheetName(), cell.getRowIndex(),
                                cell.getColumnIndex(), false, false).formatAsString());
            }
            for (XSSFTable t : map.getRelatedTables()) {
                for (XSSFTableColumn col : t.getColumns()) {
                    XSSFXmlColumnPr pr = col.getXmlColumnPr();
                    if (pr != null) {
                        bindings.addObject().put("column", col.getName()).put("xpath", pr.getXPath())
                                .put("dataType", pr.getXmlDataType()).put("tableName", t.getName());
                    }
                }
            }
        }
        return out.toString();
    }

    /** The map's XSD as text (the schema element's first element child). */
    private static String schema(XSSFMap map) {
        if (map.getCTSchema() == null) {
            return "";
        }
        for (Node n = map.getCTSchema().getDomNode().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return xml(n, false);
            }
        }
        return "";
    }

    // ---- Data connections ----

    public static String nativeConnectionsJson(long handle) {
        ArrayNode out = Book.JSON.createArrayNode();
        PackagePart part = connectionsPart(Book.of(handle).wb);
        if (part == null) {
            return out.toString();
        }
        NodeList list = readDom(part).getElementsByTagNameNS("*", "connection");
        for (int i = 0; i < list.getLength(); i++) {
            Element c = (Element) list.item(i);
            Element db = child(c, "dbPr");
            int type = c.hasAttribute("type") ? Integer.parseInt(c.getAttribute("type")) : 0;
            out.addObject().put("id", Integer.parseInt(c.getAttribute("id"))).put("name", c.getAttribute("name"))
                    .put("kind", type > 0 && type < CONNECTION_KINDS.length ? CONNECTION_KINDS[type] : "other")
                    .put("command", db == null ? "" : db.getAttribute("command"))
                    .put("connectionString", db == null ? "" : db.getAttribute("connection"));
        }
        return out.toString();
    }

    public static boolean nativeSetConnectionCommand(long handle, String name, String command) {
        return setDbAttribute(Book.of(handle).wb, name, "command", command);
    }

    public static boolean nativeSetConnectionString(long handle, String name, String connectionString) {
        return setDbAttribute(Book.of(handle).wb, name, "connection", connectionString);
    }

    /** Sets an attribute of the named connection's dbPr and writes the part back; false when there is none. */
    private static boolean setDbAttribute(XSSFWorkbook wb, String name, String attribute, String value) {
        PackagePart part = connectionsPart(wb);
        if (part == null) {
            return false;
        }
        Document doc = readDom(part);
        NodeList list = doc.getElementsByTagNameNS("*", "connection");
        for (int i = 0; i < list.getLength(); i++) {
            Element c = (Element) list.item(i);
            Element db = child(c, "dbPr");
            if (name.equals(c.getAttribute("name")) && db != null) {
                db.setAttribute(attribute, value);
                part.clear();
                try (OutputStream out = part.getOutputStream()) {
                    out.write(xml(doc, true).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new AxyraIoException("cannot write connections: " + e.getMessage(), e);
                }
                return true;
            }
        }
        return false;
    }

    private static PackagePart connectionsPart(XSSFWorkbook wb) {
        try {
            for (PackageRelationship rel : wb.getPackagePart().getRelationshipsByType(CONNECTIONS_REL)) {
                return wb.getPackagePart().getRelatedPart(rel);
            }
            return null;
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new AxyraIoException("cannot read connections: " + e.getMessage(), e);
        }
    }

    // ---- VBA ----

    public static String nativeVbaModulesJson(long handle) {
        ArrayNode out = Book.JSON.createArrayNode();
        for (PackagePart part : Book.of(handle).wb.getPackage()
                .getPartsByContentType(XSSFRelation.VBA_MACROS.getContentType())) {
            try (InputStream in = part.getInputStream();
                 VBAMacroReader reader = new VBAMacroReader(new POIFSFileSystem(in))) {
                for (Map.Entry<String, Module> e : new TreeMap<>(reader.readMacroModules()).entrySet()) {
                    Module.ModuleType type = e.getValue().geModuleType();
                    out.addObject().put("name", e.getKey())
                            .put("kind", type == null || type == Module.ModuleType.Module
                                    ? "standard" : type.name().toLowerCase(Locale.ROOT))
                            .put("source", e.getValue().getContent());
                }
            } catch (IOException | RuntimeException e) {
                throw new AxyraIoException("cannot read VBA project: " + e.getMessage(), e);
            }
        }
        return out.toString();
    }

    // ---- Streaming writer ----

    /** One streaming writer: the SXSSF workbook, its target file, its styles (id = index + 1), its open sheet. */
    private static final class Stream {
        final SXSSFWorkbook wb = new SXSSFWorkbook(100);
        final String path;
        final List<org.apache.poi.ss.usermodel.CellStyle> styles = new ArrayList<>();
        SXSSFSheet sheet;

        Stream(String path) {
            this.path = path;
        }
    }

    private static Stream stream(long handle) {
        Stream s = STREAMS.get(handle);
        if (s == null) {
            throw new AxyraException("unknown or finished stream handle " + handle);
        }
        return s;
    }

    public static long nativeStreamCreate(String path) {
        long h = NEXT_STREAM.getAndIncrement();
        STREAMS.put(h, new Stream(path));
        return h;
    }

    /** Style ids start at 1: StreamRow sends 0 for an unstyled cell. */
    public static int nativeStreamAddStyle(long handle, String format, boolean bold, boolean italic) {
        Stream s = stream(handle);
        org.apache.poi.ss.usermodel.CellStyle style = s.wb.createCellStyle();
        if (format != null) {
            style.setDataFormat(s.wb.createDataFormat().getFormat(format));
        }
        if (bold || italic) {
            org.apache.poi.ss.usermodel.Font font = s.wb.createFont();
            font.setBold(bold);
            font.setItalic(italic);
            style.setFont(font);
        }
        s.styles.add(style);
        return s.styles.size();
    }

    public static void nativeStreamStartSheet(long handle, String name) {
        Stream s = stream(handle);
        try {
            if (s.sheet != null) {
                s.sheet.flushRows();
            }
            s.sheet = s.wb.createSheet(name);
        } catch (IOException e) {
            throw new AxyraIoException("cannot write sheet: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new AxyraException("cannot start sheet " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * One row: {@code count} triples (column, kind, style) in {@code meta}; the cells take their
     * values from the number and string pools in cell order (kinds: 0 blank, 1 number, 2 text,
     * 3 bool, 4 formula, 5 formula then its cached number). A repeated column: the last one wins.
     */
    public static void nativeStreamWriteRow(long handle, int row, int[] meta, double[] numbers, String[] strings, int count) {
        Stream s = stream(handle);
        if (s.sheet == null) {
            throw new AxyraException("no sheet started");
        }
        try {
            SXSSFRow r = s.sheet.getRow(row) != null ? s.sheet.getRow(row) : s.sheet.createRow(row);
            int n = 0;
            int t = 0;
            for (int i = 0; i < count; i++) {
                SXSSFCell c = r.createCell(meta[3 * i]);
                switch (meta[3 * i + 1]) {
                    case 1 -> c.setCellValue(numbers[n++]);
                    case 2 -> c.setCellValue(strings[t++]);
                    case 3 -> c.setCellValue(numbers[n++] != 0);
                    case 4 -> c.setCellFormula(strings[t++]);
                    case 5 -> {
                        c.setCellFormula(strings[t++]);
                        c.setCellValue(numbers[n++]);
                    }
                    default -> { }
                }
                int style = meta[3 * i + 2];
                if (style > 0) {
                    c.setCellStyle(s.styles.get(style - 1));
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new AxyraException("cannot write row " + row + ": " + e.getMessage(), e);
        }
    }

    /** Writes the file; the writer stays until nativeStreamClose frees it. */
    public static void nativeStreamFinish(long handle) {
        Stream s = stream(handle);
        try (OutputStream out = Files.newOutputStream(Path.of(s.path))) {
            s.wb.getXSSFWorkbook().setForceFormulaRecalculation(true);
            s.wb.write(out);
        } catch (IOException e) {
            throw new AxyraIoException("cannot write " + s.path + ": " + e.getMessage(), e);
        }
    }

    public static void nativeStreamClose(long handle) {
        Stream s = STREAMS.remove(handle);
        if (s != null) {
            try {
                s.wb.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }

    // ---- XML helpers ----

    private static Document dom(InputStream in) {
        try {
            return DocumentHelper.readDocument(in);
        } catch (IOException | SAXException e) {
            throw new AxyraIoException("cannot parse XML part: " + e.getMessage(), e);
        }
    }

    private static Document readDom(PackagePart part) {
        try (InputStream in = part.getInputStream()) {
            return dom(in);
        } catch (IOException e) {
            throw new AxyraIoException("cannot read " + part.getPartName() + ": " + e.getMessage(), e);
        }
    }

    private static String xml(Node node, boolean declaration) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new AxyraException("cannot write XML: " + e.getMessage(), e);
        }
    }

    private static Node first(Document doc, String ns, String localName) {
        NodeList list = doc.getElementsByTagNameNS(ns, localName);
        return list.getLength() == 0 ? null : list.item(0);
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }
}
