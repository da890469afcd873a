package io.obrifen.axyra.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import io.obrifen.axyra.sheets.AxyraException;
import io.obrifen.axyra.sheets.AxyraIoException;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.poifs.filesystem.Ole10Native;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFConnector;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFObjectData;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFShapeGroup;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlip;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTNonVisualDrawingProps;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.STShapeType;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTConnector;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTGroupShape;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTPicture;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTShape;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.STEditAs;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTOleObjects;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.namespace.QName;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native engine (tests and the example only), drawing part on Apache POI:
 * pictures (embedded and linked), header/footer pictures, sheet backgrounds, OLE objects, shapes,
 * connectors and groups, form controls and SmartArt. Pictures, shapes, backgrounds, OLE objects
 * and SmartArt live in the file itself; header/footer picture bytes and form controls, which POI
 * does not carry, live in the book's saved models.
 */
public final class DrawingNatives {

    private static final String NS_XDR = "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing";
    private static final String NS_A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String NS_X = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String NS_DGM = "http://schemas.openxmlformats.org/drawingml/2006/diagram";

    private DrawingNatives() {}

    // ---- Models ----

    /** The workbook's OLE objects in index order: each names its embedded package part. */
    public static final class OleModel {
        public List<OleEntry> items = new ArrayList<>();
    }

    /** One OLE object: its name, program id and package part name. */
    public static final class OleEntry {
        public String name;
        public String progId;
        public String part;
    }

    /** A sheet's header/footer picture bytes by section token ("LH", "CFEVEN", ...). */
    public static final class HeaderFooterModel {
        public Map<String, byte[]> pictures = new TreeMap<>();
    }

    /** A sheet's form controls, each the caller's property map. */
    public static final class FormControlModel {
        public List<Map<String, Object>> items = new ArrayList<>();
    }

    // ---- Pictures ----

    public static void nativeAddPicture(long handle, int sheet, byte[] bytes, String fmt,
            int fromRow, int fromCol, int toRow, int toCol) {
        nativeAddPictureFull(handle, sheet, bytes, fmt, fromRow, fromCol, 0, 0, toRow, toCol, 0, 0);
    }

    public static void nativeAddPictureFull(long handle, int sheet, byte[] bytes, String fmt,
            int fromRow, int fromCol, int fromRowOff, int fromColOff, int toRow, int toCol, int toRowOff, int toColOff) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        int idx = book.wb.addPicture(bytes, pictureType(fmt));
        s.createDrawingPatriarch().createPicture(
                anchor(s, fromRow, fromCol, fromRowOff, fromColOff, toRow, toCol, toRowOff, toColOff), idx);
    }

    public static int nativePictureCount(long handle, int sheet) {
        return pictures(handle, sheet).size();
    }

    public static int nativeAddLinkedPicture(long handle, int sheet, String target, String fmt,
            int fromRow, int fromCol, int toRow, int toCol) {
        XSSFDrawing d = Book.of(handle).sheet(sheet).createDrawingPatriarch();
        CTTwoCellAnchor a = d.getCTDrawing().addNewTwoCellAnchor();
        a.setEditAs(STEditAs.ONE_CELL);
        marker(a.addNewFrom(), fromRow, 0, fromCol, 0);
        marker(a.addNewTo(), toRow, 0, toCol, 0);
        CTPicture p = a.addNewPic();
        long id = newShapeId(d);
        CTNonVisualDrawingProps pr = p.addNewNvPicPr().addNewCNvPr();
        pr.setId(id);
        pr.setName("Picture " + id);
        p.getNvPicPr().addNewCNvPicPr().addNewPicLocks().setNoChangeAspect(true);
        CTBlipFillProperties fill = p.addNewBlipFill();
        fill.addNewBlip().setLink(d.getPackagePart()
                .addExternalRelationship(target, PackageRelationshipTypes.IMAGE_PART).getId());
        fill.addNewStretch().addNewFillRect();
        p.addNewSpPr().addNewPrstGeom().setPrst(STShapeType.RECT);
        a.addNewClientData();
        return nativePictureCount(handle, sheet) - 1;
    }

    public static String nativePictureLinkTarget(long handle, int sheet, int i) {
        XSSFPicture p = picture(handle, sheet, i);
        CTBlip blip = p == null ? null : p.getCTPicture().getBlipFill().getBlip();
        if (blip == null || !blip.isSetLink()) {
            return null;
        }
        return p.getDrawing().getPackagePart().getRelationship(blip.getLink()).getTargetURI().toString();
    }

    public static byte[] nativePictureData(long handle, int sheet, int i) {
        XSSFPictureData d = pictureData(picture(handle, sheet, i));
        return d == null ? null : d.getData();
    }

    public static String nativePictureFormat(long handle, int sheet, int i) {
        XSSFPictureData d = pictureData(picture(handle, sheet, i));
        return d == null ? null : d.suggestFileExtension();
    }

    /** [fromRow, fromCol, toRow, toCol]. */
    public static int[] nativePictureAnchor(long handle, int sheet, int i) {
        int[] f = nativePictureAnchorFull(handle, sheet, i);
        return f == null ? null : new int[] {f[0], f[1], f[4], f[5]};
    }

    /** [fromRow, fromCol, fromRowOff, fromColOff, toRow, toCol, toRowOff, toColOff], offsets in EMU. */
    public static int[] nativePictureAnchorFull(long handle, int sheet, int i) {
        XSSFPicture p = picture(handle, sheet, i);
        XSSFClientAnchor a = p == null ? null : p.getClientAnchor();
        return a == null ? null : new int[] {a.getRow1(), a.getCol1(), a.getDy1(), a.getDx1(),
            a.getRow2(), a.getCol2(), a.getDy2(), a.getDx2()};
    }

    public static boolean nativeRemovePicture(long handle, int sheet, int i) {
        XSSFPicture p = picture(handle, sheet, i);
        if (p != null) {
            removeAnchor(p.getCTPicture());
        }
        return p != null;
    }

    public static void nativeClearPictures(long handle, int sheet) {
        pictures(handle, sheet).forEach(p -> removeAnchor(p.getCTPicture()));
    }

    private static List<XSSFPicture> pictures(long handle, int sheet) {
        List<XSSFPicture> out = new ArrayList<>();
        for (XSSFShape s : topShapes(Book.of(handle).sheet(sheet))) {
            if (s instanceof XSSFPicture p) {
                out.add(p);
            }
        }
        return out;
    }

    private static XSSFPicture picture(long handle, int sheet, int i) {
        List<XSSFPicture> all = pictures(handle, sheet);
        return i >= 0 && i < all.size() ? all.get(i) : null;
    }

    private static XSSFPictureData pictureData(XSSFPicture p) {
        CTBlip blip = p == null ? null : p.getCTPicture().getBlipFill().getBlip();
        return blip == null || !blip.isSetEmbed() ? null : p.getPictureData();
    }

    /** The POI picture type of a format token ("png", "jpeg", ...). */
    private static int pictureType(String fmt) {
        return switch (fmt == null ? "" : fmt.toLowerCase(Locale.ROOT)) {
            case "png" -> Workbook.PICTURE_TYPE_PNG;
            case "jpeg", "jpg" -> Workbook.PICTURE_TYPE_JPEG;
            case "gif" -> XSSFWorkbook.PICTURE_TYPE_GIF;
            case "bmp" -> XSSFWorkbook.PICTURE_TYPE_BMP;
            case "tiff", "tif" -> XSSFWorkbook.PICTURE_TYPE_TIFF;
            case "emf" -> Workbook.PICTURE_TYPE_EMF;
            case "wmf" -> Workbook.PICTURE_TYPE_WMF;
            default -> throw new AxyraException("unsupported picture format: " + fmt);
        };
    }

    // ---- Header/footer pictures ----

    public static boolean nativeSetHeaderFooterPicture(long handle, int sheet, String section, byte[] bytes,
            String fmt, double widthPt, double heightPt) {
        Book book = Book.of(handle);
        String key = sectionKey(section);
        if (key == null || bytes == null || bytes.length == 0) {
            return false;
        }
        hfModel(book, sheet).pictures.put(key, bytes.clone());
        XSSFSheet s = book.sheet(sheet);
        String text = sectionText(s, key, null);
        if (!text.contains("&G")) {
            sectionText(s, key, text + "&G");
        }
        return true;
    }

    public static byte[] nativeHeaderFooterPictureData(long handle, int sheet, String section) {
        String key = sectionKey(section);
        return key == null ? null : hfModel(Book.of(handle), sheet).pictures.get(key);
    }

    public static boolean nativeRemoveHeaderFooterPicture(long handle, int sheet, String section) {
        Book book = Book.of(handle);
        String key = sectionKey(section);
        if (key == null || hfModel(book, sheet).pictures.remove(key) == null) {
            return false;
        }
        XSSFSheet s = book.sheet(sheet);
        sectionText(s, key, sectionText(s, key, null).replace("&G", ""));
        return true;
    }

    private static HeaderFooterModel hfModel(Book book, int sheet) {
        return book.model("drawing.headerFooter:" + book.sheetId(sheet), HeaderFooterModel.class, HeaderFooterModel::new);
    }

    /** The upper-case section token ([LCR][HF] plus EVEN or FIRST), or null when it is not one. */
    private static String sectionKey(String section) {
        String k = section == null ? "" : section.toUpperCase(Locale.ROOT);
        return k.matches("[LCR][HF](EVEN|FIRST)?") ? k : null;
    }

    /** Reads (text null) or writes one section's header/footer text; returns the text read ("" when unset). */
    private static String sectionText(XSSFSheet s, String key, String text) {
        String variant = key.substring(2);
        HeaderFooter hf = key.charAt(1) == 'H'
                ? variant.isEmpty() ? s.getOddHeader() : variant.equals("EVEN") ? s.getEvenHeader() : s.getFirstHeader()
                : variant.isEmpty() ? s.getOddFooter() : variant.equals("EVEN") ? s.getEvenFooter() : s.getFirstFooter();
        char part = key.charAt(0);
        if (text == null) {
            String t = part == 'L' ? hf.getLeft() : part == 'C' ? hf.getCenter() : hf.getRight();
            return t == null ? "" : t;
        }
        if (part == 'L') {
            hf.setLeft(text);
        } else if (part == 'C') {
            hf.setCenter(text);
        } else {
            hf.setRight(text);
        }
        return text;
    }

    // ---- Sheet background ----

    public static void nativeSetSheetBackground(long handle, int sheet, byte[] bytes, String fmt) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        nativeClearSheetBackground(handle, sheet);
        int idx = book.wb.addPicture(bytes, pictureType(fmt));
        XSSFPictureData pd = book.wb.getAllPictures().get(idx);
        s.getCTWorksheet().addNewPicture().setId(s.addRelation(null, XSSFRelation.IMAGES, pd).getRelationship().getId());
    }

    public static byte[] nativeSheetBackground(long handle, int sheet) {
        XSSFPictureData pd = background(Book.of(handle).sheet(sheet));
        return pd == null ? null : pd.getData();
    }

    public static String nativeSheetBackgroundFormat(long handle, int sheet) {
        XSSFPictureData pd = background(Book.of(handle).sheet(sheet));
        return pd == null ? null : pd.suggestFileExtension();
    }

    public static boolean nativeClearSheetBackground(long handle, int sheet) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        CTWorksheet ws = s.getCTWorksheet();
        if (!ws.isSetPicture()) {
            return false;
        }
        String id = ws.getPicture().getId();
        ws.unsetPicture();
        if (id != null && s.getPackagePart().getRelationship(id) != null) {
            s.getPackagePart().removeRelationship(id);
        }
        return true;
    }

    private static XSSFPictureData background(XSSFSheet s) {
        CTWorksheet ws = s.getCTWorksheet();
        POIXMLDocumentPart p = ws.isSetPicture() && ws.getPicture().getId() != null
                ? s.getRelationById(ws.getPicture().getId()) : null;
        return p instanceof XSSFPictureData pd ? pd : null;
    }

    // ---- OLE objects ----

    public static int nativeOleCount(long handle) {
        return ole(Book.of(handle)).items.size();
    }

    public static String nativeOleName(long handle, int i) {
        OleEntry e = oleEntry(Book.of(handle), i);
        return e == null ? null : e.name;
    }

    public static String nativeOleProgId(long handle, int i) {
        OleEntry e = oleEntry(Book.of(handle), i);
        return e == null ? null : e.progId;
    }

    /** The object's payload: the Ole10Native data of a package object, else the part's raw bytes. */
    public static byte[] nativeOleData(long handle, int i) {
        Book book = Book.of(handle);
        OleEntry e = oleEntry(book, i);
        if (e == null) {
            return null;
        }
        try {
            byte[] raw;
            try (InputStream in = olePart(book, e).getInputStream()) {
                raw = in.readAllBytes();
            }
            try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(raw))) {
                return fs.getRoot().hasEntry(Ole10Native.OLE10_NATIVE)
                        ? Ole10Native.createFromEmbeddedOleObject(fs).getDataBuffer() : raw;
            } catch (IOException notOle2) {
                return raw;
            }
        } catch (IOException | org.apache.poi.poifs.filesystem.Ole10NativeException ex) {
            throw new AxyraIoException("cannot read OLE object " + i + ": " + ex.getMessage(), ex);
        }
    }

    public static int nativeAddOle(long handle, String name, String progId, byte[] data) {
        Book book = Book.of(handle);
        OleModel m = ole(book);
        OleEntry e = new OleEntry();
        e.name = name;
        e.progId = progId == null ? "Package" : progId;
        try {
            e.part = XSSFRelation.OLEEMBEDDINGS.getFileName(book.wb.addOlePackage(data, name, name, name));
        } catch (IOException ex) {
            throw new AxyraIoException("cannot embed OLE object: " + ex.getMessage(), ex);
        }
        m.items.add(e);
        return m.items.size() - 1;
    }

    public static boolean nativeSetOleData(long handle, int i, byte[] data) {
        Book book = Book.of(handle);
        OleEntry e = oleEntry(book, i);
        if (e == null) {
            return false;
        }
        PackagePart part = olePart(book, e);
        part.clear(); // a memory part's stream appends to what the part holds
        try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = part.getOutputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new Ole10Native(e.name, e.name, e.name, data).writeOut(bytes);
            fs.createDocument(new ByteArrayInputStream(bytes.toByteArray()), Ole10Native.OLE10_NATIVE);
            fs.getRoot().setStorageClsid(org.apache.poi.hpsf.ClassIDPredefined.OLE_V1_PACKAGE.getClassID());
            fs.writeFilesystem(out);
        } catch (IOException ex) {
            throw new AxyraIoException("cannot write OLE object " + i + ": " + ex.getMessage(), ex);
        }
        return true;
    }

    /** Removes the object, its part and every sheet anchor that shows it. */
    public static boolean nativeRemoveOle(long handle, int i) {
        Book book = Book.of(handle);
        OleEntry e = oleEntry(book, i);
        if (e == null) {
            return false;
        }
        for (int si = 0; si < book.wb.getNumberOfSheets(); si++) {
            XSSFSheet s = book.sheet(si);
            for (XSSFShape shape : topShapes(s)) {
                if (shape instanceof XSSFObjectData od && e.part.equals(partName(od))) {
                    removeAnchor(od.getCTShape());
                }
            }
            CTWorksheet ws = s.getCTWorksheet();
            CTOleObjects objs = ws.isSetOleObjects() ? ws.getOleObjects() : null;
            for (int k = objs == null ? -1 : objs.sizeOfOleObjectArray() - 1; k >= 0; k--) {
                var obj = objs.getOleObjectArray(k);
                var rel = obj.getId() == null ? null : s.getPackagePart().getRelationship(obj.getId());
                if (rel != null && e.part.equals(PackagingURIHelper.resolvePartUri(
                        s.getPackagePart().getPartName().getURI(), rel.getTargetURI()).toString())) {
                    s.getPackagePart().removeRelationship(obj.getId());
                    try (XmlCursor c = obj.newCursor()) { // its icon; POI has no type for objectPr
                        String icon = c.toChild(new QName(NS_X, "objectPr")) ? c.getAttributeText(new QName(NS_R, "id")) : null;
                        if (icon != null && s.getPackagePart().getRelationship(icon) != null) {
                            s.getPackagePart().removeRelationship(icon);
                        }
                    }
                    objs.removeOleObject(k);
                }
            }
            if (objs != null && objs.sizeOfOleObjectArray() == 0) {
                ws.unsetOleObjects();
            }
        }
        book.wb.getPackage().removePart(olePart(book, e));
        ole(book).items.remove(i);
        return true;
    }

    /** Shows workbook OLE object {@code objectIndex} on the sheet as an icon over the cell span. */
    public static boolean nativeAnchorOle(long handle, int sheet, int objectIndex, byte[] icon, String iconFmt,
            int fromRow, int fromCol, int toRow, int toCol) {
        Book book = Book.of(handle);
        XSSFSheet s = book.sheet(sheet);
        OleEntry e = oleEntry(book, objectIndex);
        if (e == null || icon == null || icon.length == 0) {
            return false;
        }
        int pic = book.wb.addPicture(icon, pictureType(iconFmt));
        int storageId = Integer.parseInt(e.part.replaceAll("\\D", ""));
        XSSFObjectData od = s.createDrawingPatriarch().createObjectData(
                new XSSFClientAnchor(0, 0, 0, 0, fromCol, fromRow, toCol, toRow), storageId, pic);
        od.getOleObject().setProgId(e.progId);
        return true;
    }

    /** The OLE list: the saved one, or for a file without it the package's embedded objects. */
    private static OleModel ole(Book book) {
        return book.model("drawing.ole", OleModel.class, () -> {
            OleModel m = new OleModel();
            for (PackagePart p : book.wb.getPackage().getPartsByContentType(XSSFRelation.OLEEMBEDDINGS.getContentType())) {
                OleEntry e = new OleEntry();
                e.part = p.getPartName().getName();
                e.name = e.part.substring(e.part.lastIndexOf('/') + 1);
                e.progId = "Package";
                m.items.add(e);
            }
            return m;
        });
    }

    private static OleEntry oleEntry(Book book, int i) {
        List<OleEntry> items = ole(book).items;
        return i >= 0 && i < items.size() ? items.get(i) : null;
    }

    private static PackagePart olePart(Book book, OleEntry e) {
        try {
            return book.wb.getPackage().getPart(PackagingURIHelper.createPartName(e.part));
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException ex) {
            throw new AxyraException("bad OLE part name " + e.part, ex);
        }
    }

    private static String partName(XSSFObjectData od) {
        PackagePart p = od.getOleObject() == null ? null : od.getObjectPart();
        return p == null ? null : p.getPartName().getName();
    }

    // ---- Shapes ----

    public static void nativeAddShape(long handle, int sheet, String preset, String text,
            int fromRow, int fromCol, int toRow, int toCol) {
        int type = shapeType(preset);
        XSSFSheet s = Book.of(handle).sheet(sheet);
        XSSFSimpleShape shape = s.createDrawingPatriarch()
                .createSimpleShape(new XSSFClientAnchor(0, 0, 0, 0, fromCol, fromRow, toCol, toRow));
        shape.setShapeType(type);
        setText(shape, text);
    }

    public static void nativeAddConnector(long handle, int sheet, String preset,
            int fromRow, int fromCol, int toRow, int toCol) {
        int type = shapeType(preset);
        XSSFSheet s = Book.of(handle).sheet(sheet);
        s.createDrawingPatriarch().createConnector(new XSSFClientAnchor(0, 0, 0, 0, fromCol, fromRow, toCol, toRow))
                .setShapeType(type);
    }

    public static int nativeShapeCount(long handle, int sheet) {
        return shapes(Book.of(handle).sheet(sheet)).size();
    }

    public static boolean nativeRemoveShape(long handle, int sheet, int i) {
        XSSFShape s = shape(handle, sheet, i);
        if (s != null) {
            removeAnchor(xml(s));
        }
        return s != null;
    }

    /** The preset token, "group" for a group, or null (bad index, custom geometry). */
    public static String nativeShapeType(long handle, int sheet, int i) {
        XSSFShape s = shape(handle, sheet, i);
        if (s instanceof XSSFShapeGroup) {
            return "group";
        }
        CTShapeProperties p = spPr(s);
        return p != null && p.isSetPrstGeom() ? p.getPrstGeom().getPrst().toString() : null;
    }

    public static String nativeShapeText(long handle, int sheet, int i) {
        return shape(handle, sheet, i) instanceof XSSFSimpleShape ss && ss.getCTShape().isSetTxBody() ? ss.getText() : null;
    }

    public static void nativeSetShapeText(long handle, int sheet, int i, String text) {
        if (shape(handle, sheet, i) instanceof XSSFSimpleShape ss) {
            setText(ss, text);
        }
    }

    public static String nativeShapeFillColor(long handle, int sheet, int i) {
        CTShapeProperties p = spPr(shape(handle, sheet, i));
        return p != null && p.isSetSolidFill() ? hex(p.getSolidFill()) : null;
    }

    public static String nativeShapeLineColor(long handle, int sheet, int i) {
        CTShapeProperties p = spPr(shape(handle, sheet, i));
        return p != null && p.isSetLn() && p.getLn().isSetSolidFill() ? hex(p.getLn().getSolidFill()) : null;
    }

    /** Sets a solid fill "RRGGBB"; null leaves the shape unfilled. */
    public static void nativeSetShapeFillColor(long handle, int sheet, int i, String hex) {
        XSSFShape s = shape(handle, sheet, i);
        if (spPr(s) == null) {
            return;
        }
        if (hex == null) {
            s.setNoFill(true);
        } else {
            int[] c = rgb(hex);
            s.setFillColor(c[0], c[1], c[2]);
        }
    }

    /** Sets a solid outline "RRGGBB"; null removes the outline. */
    public static void nativeSetShapeLineColor(long handle, int sheet, int i, String hex) {
        XSSFShape s = shape(handle, sheet, i);
        CTShapeProperties p = spPr(s);
        if (p == null) {
            return;
        }
        if (hex == null) {
            CTLineProperties ln = p.isSetLn() ? p.getLn() : p.addNewLn();
            if (ln.isSetSolidFill()) {
                ln.unsetSolidFill();
            }
            if (!ln.isSetNoFill()) {
                ln.addNewNoFill();
            }
        } else {
            if (p.isSetLn() && p.getLn().isSetNoFill()) {
                p.getLn().unsetNoFill();
            }
            int[] c = rgb(hex);
            s.setLineStyleColor(c[0], c[1], c[2]);
        }
    }

    /** The shape's xdr:style element as XML with its namespace declarations, or null. */
    public static String nativeShapeStyleXml(long handle, int sheet, int i) {
        XmlObject style = style(shape(handle, sheet, i), null, false);
        return style == null ? null : style.xmlText(new XmlOptions().setSaveOuter().setSaveAggressiveNamespaces()
                .setSaveSuggestedPrefixes(Map.of(NS_XDR, "xdr", NS_A, "a")));
    }

    /**
     * Replaces the shape's xdr:style with the given fragment (the xdr and a prefixes need no
     * declaration); null or blank removes it.
     */
    public static void nativeSetShapeStyleXml(long handle, int sheet, int i, String xml) {
        CTShapeStyle st = null;
        if (xml != null && !xml.isBlank()) {
            String wrapped = "<w xmlns:xdr=\"" + NS_XDR + "\" xmlns:a=\"" + NS_A + "\">" + xml + "</w>";
            try {
                Element el = DocumentHelper.readDocument(new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement();
                st = CTShapeStyle.Factory.parse(el.getElementsByTagName("*").item(0),
                        new XmlOptions().setLoadReplaceDocumentElement(null));
            } catch (XmlException | IOException | org.xml.sax.SAXException ex) {
                throw new AxyraException("bad shape style XML: " + ex.getMessage(), ex);
            }
        }
        style(shape(handle, sheet, i), st, true);
    }

    public static double nativeShapeRotation(long handle, int sheet, int i) {
        String rot = attr(xfrm(shape(handle, sheet, i), false), "rot");
        return rot == null ? 0 : Long.parseLong(rot) / 60000.0;
    }

    public static void nativeSetShapeRotation(long handle, int sheet, int i, double degrees) {
        XmlObject x = xfrm(shape(handle, sheet, i), true);
        if (x != null) {
            setAttr(x, "rot", Long.toString(Math.round(degrees * 60000)));
        }
    }

    /** {flipH, flipV} as 0/1; an empty array for a bad index. */
    public static int[] nativeShapeFlip(long handle, int sheet, int i) {
        XSSFShape s = shape(handle, sheet, i);
        if (s == null) {
            return new int[0];
        }
        XmlObject x = xfrm(s, false);
        return new int[] {flag(attr(x, "flipH")), flag(attr(x, "flipV"))};
    }

    public static void nativeSetShapeFlip(long handle, int sheet, int i, boolean flipH, boolean flipV) {
        XmlObject x = xfrm(shape(handle, sheet, i), true);
        if (x != null) {
            setAttr(x, "flipH", flipH ? "1" : null);
            setAttr(x, "flipV", flipV ? "1" : null);
        }
    }

    /** [fromRow, fromCol, toRow, toCol]. */
    public static int[] nativeShapeAnchor(long handle, int sheet, int i) {
        XSSFShape s = shape(handle, sheet, i);
        return s != null && s.getAnchor() instanceof XSSFClientAnchor a
                ? new int[] {a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2()} : null;
    }

    public static String nativeShapeHyperlink(long handle, int sheet, int i) {
        XSSFShape s = shape(handle, sheet, i);
        CTNonVisualDrawingProps pr = cNvPr(s);
        if (pr == null || !pr.isSetHlinkClick() || pr.getHlinkClick().getId() == null) {
            return null;
        }
        var rel = s.getDrawing().getPackagePart().getRelationship(pr.getHlinkClick().getId());
        return rel == null ? null : rel.getTargetURI().toString();
    }

    /** Links the shape to an external URL; null removes the link. */
    public static void nativeSetShapeHyperlink(long handle, int sheet, int i, String url) {
        XSSFShape s = shape(handle, sheet, i);
        CTNonVisualDrawingProps pr = cNvPr(s);
        if (pr == null) {
            return;
        }
        XSSFDrawing d = s.getDrawing();
        if (pr.isSetHlinkClick()) {
            String old = pr.getHlinkClick().getId();
            if (old != null && !d.removeReferenceRelationship(old) && d.getPackagePart().getRelationship(old) != null) {
                d.getPackagePart().removeRelationship(old);
            }
            pr.unsetHlinkClick();
        }
        if (url != null) {
            pr.addNewHlinkClick().setId(d.getPackagePart()
                    .addExternalRelationship(url, PackageRelationshipTypes.HYPERLINK_PART).getId());
        }
    }

    public static String nativeShapeAltText(long handle, int sheet, int i) {
        CTNonVisualDrawingProps pr = cNvPr(shape(handle, sheet, i));
        return pr == null || !pr.isSetDescr() ? null : pr.getDescr();
    }

    public static void nativeSetShapeAltText(long handle, int sheet, int i, String text) {
        CTNonVisualDrawingProps pr = cNvPr(shape(handle, sheet, i));
        if (pr == null) {
            return;
        }
        if (text == null) {
            if (pr.isSetDescr()) {
                pr.unsetDescr();
            }
        } else {
            pr.setDescr(text);
        }
    }

    /** Top-level shapes, connectors and groups in drawing order (not pictures, charts or OLE icons). */
    private static List<XSSFShape> shapes(XSSFSheet sheet) {
        List<XSSFShape> out = new ArrayList<>();
        for (XSSFShape s : topShapes(sheet)) {
            if (s instanceof XSSFConnector || s instanceof XSSFShapeGroup
                    || s instanceof XSSFSimpleShape && !(s instanceof XSSFObjectData)) {
                out.add(s);
            }
        }
        return out;
    }

    private static XSSFShape shape(long handle, int sheet, int i) {
        List<XSSFShape> all = shapes(Book.of(handle).sheet(sheet));
        return i >= 0 && i < all.size() ? all.get(i) : null;
    }

    private static List<XSSFShape> topShapes(XSSFSheet sheet) {
        XSSFDrawing d = sheet.getDrawingPatriarch();
        return d == null ? List.of() : d.getShapes();
    }

    private static int shapeType(String preset) {
        STShapeType.Enum t = preset == null ? null : STShapeType.Enum.forString(preset);
        if (t == null) {
            throw new AxyraException("unknown shape preset: " + preset);
        }
        return t.intValue();
    }

    /** Sets the shape's text body; null removes it. */
    private static void setText(XSSFSimpleShape s, String text) {
        CTShape ct = s.getCTShape();
        if (text == null) {
            if (ct.isSetTxBody()) {
                ct.unsetTxBody();
            }
            return;
        }
        if (!ct.isSetTxBody()) {
            ct.addNewTxBody().addNewBodyPr();
            ct.getTxBody().addNewLstStyle();
            ct.getTxBody().addNewP();
        }
        s.setText(text);
    }

    private static XmlObject xml(XSSFShape s) {
        if (s instanceof XSSFSimpleShape ss) {
            return ss.getCTShape();
        }
        if (s instanceof XSSFConnector c) {
            return c.getCTConnector();
        }
        if (s instanceof XSSFShapeGroup g) {
            return g.getCTGroupShape();
        }
        return ((XSSFPicture) s).getCTPicture();
    }

    private static CTShapeProperties spPr(XSSFShape s) {
        return s instanceof XSSFSimpleShape ss ? ss.getCTShape().getSpPr()
                : s instanceof XSSFConnector c ? c.getCTConnector().getSpPr() : null;
    }

    private static CTNonVisualDrawingProps cNvPr(XSSFShape s) {
        return s instanceof XSSFSimpleShape ss ? ss.getCTShape().getNvSpPr().getCNvPr()
                : s instanceof XSSFConnector c ? c.getCTConnector().getNvCxnSpPr().getCNvPr()
                : s instanceof XSSFShapeGroup g ? g.getCTGroupShape().getNvGrpSpPr().getCNvPr() : null;
    }

    /** Reads the xdr:style (set false), or replaces it (set true; st null removes it). */
    private static XmlObject style(XSSFShape s, CTShapeStyle st, boolean set) {
        if (s instanceof XSSFSimpleShape ss) {
            CTShape ct = ss.getCTShape();
            if (!set) {
                return ct.isSetStyle() ? ct.getStyle() : null;
            } else if (st != null) {
                ct.setStyle(st);
            } else if (ct.isSetStyle()) {
                ct.unsetStyle();
            }
        } else if (s instanceof XSSFConnector c) {
            CTConnector ct = c.getCTConnector();
            if (!set) {
                return ct.isSetStyle() ? ct.getStyle() : null;
            } else if (st != null) {
                ct.setStyle(st);
            } else if (ct.isSetStyle()) {
                ct.unsetStyle();
            }
        }
        return null;
    }

    /** The shape's a:xfrm (group or shape), made when {@code create}; null when absent. */
    private static XmlObject xfrm(XSSFShape s, boolean create) {
        if (s instanceof XSSFShapeGroup g) {
            CTGroupShapeProperties p = g.getCTGroupShape().getGrpSpPr();
            return p.isSetXfrm() ? p.getXfrm() : create ? p.addNewXfrm() : null;
        }
        CTShapeProperties p = spPr(s);
        return p == null ? null : p.isSetXfrm() ? p.getXfrm() : create ? p.addNewXfrm() : null;
    }

    private static String attr(XmlObject o, String name) {
        if (o == null) {
            return null;
        }
        try (XmlCursor c = o.newCursor()) {
            return c.getAttributeText(new QName(name));
        }
    }

    private static void setAttr(XmlObject o, String name, String value) {
        try (XmlCursor c = o.newCursor()) {
            if (value != null) {
                c.setAttributeText(new QName(name), value);
            } else {
                c.removeAttribute(new QName(name));
            }
        }
    }

    private static int flag(String v) {
        return "1".equals(v) || "true".equals(v) ? 1 : 0;
    }

    private static String hex(CTSolidColorFillProperties fill) {
        CTSRgbColor c = fill.isSetSrgbClr() ? fill.getSrgbClr() : null;
        if (c == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : c.getVal()) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static int[] rgb(String hex) {
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        int v = (int) Long.parseLong(h.substring(h.length() - 6), 16);
        return new int[] {v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF};
    }

    // ---- Groups ----

    /** Moves the shapes into a new group (appended last); returns its shape index, -1 on bad input. */
    public static int nativeGroupShapes(long handle, int sheet, String name, int[] idx) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        List<XSSFShape> all = shapes(s);
        int[] sorted = idx == null ? new int[0] : Arrays.stream(idx).distinct().sorted().toArray();
        if (sorted.length < 2 || sorted[0] < 0 || sorted[sorted.length - 1] >= all.size()) {
            return -1;
        }
        List<XSSFShape> members = new ArrayList<>();
        long x1 = Long.MAX_VALUE, y1 = Long.MAX_VALUE, x2 = 0, y2 = 0;
        for (int i : sorted) {
            XSSFShape m = all.get(i);
            if (!(m.getAnchor() instanceof XSSFClientAnchor a)) {
                return -1;
            }
            long[] b = box(s, a);
            members.add(m);
            x1 = Math.min(x1, b[0]);
            y1 = Math.min(y1, b[1]);
            x2 = Math.max(x2, b[0] + b[2]);
            y2 = Math.max(y2, b[1] + b[3]);
        }
        XSSFShapeGroup g = s.getDrawingPatriarch().createGroup(anchor(s, 0, 0, y1, x1, 0, 0, y2, x2));
        CTGroupShape cg = g.getCTGroupShape();
        cg.getNvGrpSpPr().getCNvPr().setId(newShapeId(s.getDrawingPatriarch()));
        if (name != null) {
            cg.getNvGrpSpPr().getCNvPr().setName(name);
        }
        CTGroupTransform2D gx = cg.getGrpSpPr().isSetXfrm() ? cg.getGrpSpPr().getXfrm() : cg.getGrpSpPr().addNewXfrm();
        gx.setOff(point(x1, y1));
        gx.setExt(size(x2 - x1, y2 - y1));
        gx.setChOff(point(x1, y1));
        gx.setChExt(size(x2 - x1, y2 - y1));
        for (XSSFShape m : members) {
            long[] b = box(s, (XSSFClientAnchor) m.getAnchor());
            XmlObject x = xml(m);
            place(x, b[0], b[1], b[2], b[3]);
            if (x instanceof CTShape sp) {
                cg.addNewSp().set(sp);
            } else if (x instanceof CTConnector cx) {
                cg.addNewCxnSp().set(cx);
            } else {
                cg.addNewGrpSp().set(x);
            }
            removeAnchor(x);
        }
        return shapes(s).size() - 1;
    }

    /** Puts the group's members back as top-level shapes in its place, at their own cells. */
    public static boolean nativeUngroupShapes(long handle, int sheet, int i) {
        XSSFSheet s = Book.of(handle).sheet(sheet);
        if (!(shape(handle, sheet, i) instanceof XSSFShapeGroup g)) {
            return false;
        }
        CTGroupShape cg = g.getCTGroupShape();
        // The group maps child coordinates (chOff, chExt) onto its own box (off, ext); without a
        // full xfrm the children's coordinates are taken as they are.
        CTGroupTransform2D gx = cg.getGrpSpPr().getXfrm();
        boolean mapped = gx != null && gx.isSetOff() && gx.isSetExt() && gx.isSetChOff() && gx.isSetChExt();
        long ox = mapped ? coord(gx.getOff().getX()) : 0, oy = mapped ? coord(gx.getOff().getY()) : 0;
        long chx = mapped ? coord(gx.getChOff().getX()) : 0, chy = mapped ? coord(gx.getChOff().getY()) : 0;
        double sx = !mapped || gx.getChExt().getCx() == 0 ? 1 : (double) gx.getExt().getCx() / gx.getChExt().getCx();
        double sy = !mapped || gx.getChExt().getCy() == 0 ? 1 : (double) gx.getExt().getCy() / gx.getChExt().getCy();
        List<CTTwoCellAnchor> anchors = s.getDrawingPatriarch().getCTDrawing().getTwoCellAnchorList();
        int pos = anchors.size() - 1;
        for (int k = 0; k < anchors.size(); k++) {
            if (anchors.get(k).getGrpSp() == cg) {
                pos = k;
            }
        }
        List<XmlObject> children = new ArrayList<>();
        try (XmlCursor c = cg.newCursor()) {
            for (boolean more = c.toFirstChild(); more; more = c.toNextSibling()) {
                XmlObject o = c.getObject();
                if (o instanceof CTShape || o instanceof CTConnector || o instanceof CTGroupShape || o instanceof CTPicture) {
                    children.add(o);
                }
            }
        }
        var d = s.getDrawingPatriarch().getCTDrawing();
        for (XmlObject o : children) {
            long[] b = placed(o);
            long x = ox + Math.round((b[0] - chx) * sx), y = oy + Math.round((b[1] - chy) * sy);
            long w = Math.round(b[2] * sx), h = Math.round(b[3] * sy);
            place(o, x, y, w, h);
            CTTwoCellAnchor a = d.insertNewTwoCellAnchor(++pos);
            long[] fc = carry(s, true, 0, x), fr = carry(s, false, 0, y);
            long[] tc = carry(s, true, 0, x + w), tr = carry(s, false, 0, y + h);
            marker(a.addNewFrom(), (int) fr[0], fr[1], (int) fc[0], fc[1]);
            marker(a.addNewTo(), (int) tr[0], tr[1], (int) tc[0], tc[1]);
            if (o instanceof CTShape sp) {
                a.addNewSp().set(sp);
            } else if (o instanceof CTConnector cx) {
                a.addNewCxnSp().set(cx);
            } else if (o instanceof CTPicture p) {
                a.addNewPic().set(p);
            } else {
                a.addNewGrpSp().set(o);
            }
            a.addNewClientData();
        }
        removeAnchor(cg);
        return true;
    }

    /** Sets a member's a:xfrm offset and extent (for a group, its grpSpPr xfrm). */
    private static void place(XmlObject x, long px, long py, long cx, long cy) {
        if (x instanceof CTGroupShape gs) {
            CTGroupTransform2D t = gs.getGrpSpPr().isSetXfrm() ? gs.getGrpSpPr().getXfrm() : gs.getGrpSpPr().addNewXfrm();
            t.setOff(point(px, py));
            t.setExt(size(cx, cy));
            return;
        }
        CTShapeProperties p = x instanceof CTShape sp ? sp.getSpPr()
                : x instanceof CTConnector c ? c.getSpPr() : ((CTPicture) x).getSpPr();
        CTTransform2D t = p.isSetXfrm() ? p.getXfrm() : p.addNewXfrm();
        t.setOff(point(px, py));
        t.setExt(size(cx, cy));
    }

    /** A member's a:xfrm as {x, y, cx, cy}, zeros where absent. */
    private static long[] placed(XmlObject x) {
        if (x instanceof CTGroupShape gs) {
            CTGroupTransform2D t = gs.getGrpSpPr().getXfrm();
            return t == null ? new long[4] : new long[] {coord(t.getOff().getX()), coord(t.getOff().getY()),
                t.getExt().getCx(), t.getExt().getCy()};
        }
        CTShapeProperties p = x instanceof CTShape sp ? sp.getSpPr()
                : x instanceof CTConnector c ? c.getSpPr() : ((CTPicture) x).getSpPr();
        CTTransform2D t = p.getXfrm();
        return t == null || !t.isSetOff() ? new long[4] : new long[] {coord(t.getOff().getX()), coord(t.getOff().getY()),
            t.getExt().getCx(), t.getExt().getCy()};
    }

    private static CTPoint2D point(long x, long y) {
        CTPoint2D p = CTPoint2D.Factory.newInstance();
        p.setX(x);
        p.setY(y);
        return p;
    }

    private static CTPositiveSize2D size(long cx, long cy) {
        CTPositiveSize2D p = CTPositiveSize2D.Factory.newInstance();
        p.setCx(cx);
        p.setCy(cy);
        return p;
    }

    private static long coord(Object v) {
        return Long.parseLong(v.toString());
    }

    // ---- Anchors ----

    /** A two-cell anchor whose offsets (EMU) may reach past their cell: they carry into the following cells. */
    private static XSSFClientAnchor anchor(XSSFSheet s, int r1, int c1, long dy1, long dx1, int r2, int c2, long dy2, long dx2) {
        long[] fr = carry(s, false, r1, dy1), fc = carry(s, true, c1, dx1);
        long[] tr = carry(s, false, r2, dy2), tc = carry(s, true, c2, dx2);
        return new XSSFClientAnchor((int) fc[1], (int) fr[1], (int) tc[1], (int) tr[1],
                (int) fc[0], (int) fr[0], (int) tc[0], (int) tr[0]);
    }

    /** {cell, offset}: the offset from the start of cell {@code i} moved on past whole columns (rows). */
    private static long[] carry(XSSFSheet s, boolean col, int i, long off) {
        int max = col ? 16383 : 1048575;
        for (long size; i < max && off >= (size = cellSize(s, col, i)) && (size > 0 || off > 0); i++) {
            off -= size;
        }
        return new long[] {i, off};
    }

    /** A column's width or a row's height in EMU. */
    private static long cellSize(XSSFSheet s, boolean col, int i) {
        if (col) {
            return Math.round(s.getColumnWidthInPixels(i) * Units.EMU_PER_PIXEL);
        }
        XSSFRow r = s.getRow(i);
        return Math.round((r == null ? s.getDefaultRowHeightInPoints() : r.getHeightInPoints()) * Units.EMU_PER_POINT);
    }

    /** The anchor's box {x, y, cx, cy} in EMU from the sheet's top-left. */
    private static long[] box(XSSFSheet s, XSSFClientAnchor a) {
        long x = edge(s, true, a.getCol1(), a.getDx1()), y = edge(s, false, a.getRow1(), a.getDy1());
        return new long[] {x, y, edge(s, true, a.getCol2(), a.getDx2()) - x, edge(s, false, a.getRow2(), a.getDy2()) - y};
    }

    private static long edge(XSSFSheet s, boolean col, int i, long off) {
        for (int k = 0; k < i; k++) {
            off += cellSize(s, col, k);
        }
        return off;
    }

    private static void marker(CTMarker m, int row, long rowOff, int col, long colOff) {
        m.setRow(row);
        m.setRowOff(rowOff);
        m.setCol(col);
        m.setColOff(colOff);
    }

    private static void removeAnchor(XmlObject content) {
        try (XmlCursor c = content.newCursor()) {
            c.toParent();
            c.removeXml();
        }
    }

    private static long newShapeId(XSSFDrawing d) {
        long max = 0;
        for (XmlObject o : d.getCTDrawing().selectPath("declare namespace xdr='" + NS_XDR + "' .//xdr:cNvPr")) {
            max = Math.max(max, ((CTNonVisualDrawingProps) o).getId());
        }
        return max + 1;
    }

    // ---- Form controls ----

    public static int nativeFormControlCount(long handle, int sheet) {
        return controls(Book.of(handle), sheet).size();
    }

    public static String nativeFormControlAt(long handle, int sheet, int i) {
        List<Map<String, Object>> all = controls(Book.of(handle), sheet);
        try {
            return i >= 0 && i < all.size() ? Book.JSON.writeValueAsString(all.get(i)) : null;
        } catch (JsonProcessingException ex) {
            throw new AxyraException("cannot encode form control", ex);
        }
    }

    public static int nativeAddFormControl(long handle, int sheet, String json) {
        List<Map<String, Object>> all = controls(Book.of(handle), sheet);
        all.add(control(json));
        return all.size() - 1;
    }

    public static boolean nativeUpdateFormControl(long handle, int sheet, int i, String json) {
        List<Map<String, Object>> all = controls(Book.of(handle), sheet);
        if (i < 0 || i >= all.size()) {
            return false;
        }
        all.set(i, control(json));
        return true;
    }

    public static boolean nativeRemoveFormControl(long handle, int sheet, int i) {
        List<Map<String, Object>> all = controls(Book.of(handle), sheet);
        if (i < 0 || i >= all.size()) {
            return false;
        }
        all.remove(i);
        return true;
    }

    private static List<Map<String, Object>> controls(Book book, int sheet) {
        return book.model("drawing.formControls:" + book.sheetId(sheet), FormControlModel.class, FormControlModel::new).items;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> control(String json) {
        try {
            return Book.JSON.readValue(json, LinkedHashMap.class);
        } catch (JsonProcessingException ex) {
            throw new AxyraException("bad form control JSON: " + ex.getMessage(), ex);
        }
    }

    // ---- SmartArt ----

    public static int nativeSmartArtCount(long handle, int sheet) {
        return smartArts(Book.of(handle).sheet(sheet)).size();
    }

    public static String nativeSmartArtsJson(long handle, int sheet) {
        try {
            return Book.JSON.writeValueAsString(smartArts(Book.of(handle).sheet(sheet)));
        } catch (JsonProcessingException ex) {
            throw new AxyraException("cannot encode SmartArt", ex);
        }
    }

    /** Each diagram frame of the sheet's drawing, read from its data part. */
    private static List<Map<String, Object>> smartArts(XSSFSheet s) {
        List<Map<String, Object>> out = new ArrayList<>();
        XSSFDrawing d = s.getDrawingPatriarch();
        if (d == null) {
            return out;
        }
        for (CTTwoCellAnchor a : d.getCTDrawing().getTwoCellAnchorList()) {
            XmlObject[] rel = a.selectPath("declare namespace dgm='" + NS_DGM + "' ./*/*/*/dgm:relIds");
            String dm = rel.length == 0 ? null : attrNs(rel[0], NS_R, "dm");
            var r = dm == null ? null : d.getPackagePart().getRelationship(dm);
            if (r == null) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            List<String> texts = new ArrayList<>();
            try (InputStream in = d.getPackagePart().getRelatedPart(r).getInputStream()) {
                NodeList pts = DocumentHelper.readDocument(in).getElementsByTagNameNS(NS_DGM, "pt");
                for (int k = 0; k < pts.getLength(); k++) {
                    Element pt = (Element) pts.item(k);
                    String type = pt.getAttribute("type");
                    Element prSet = child(pt, "prSet"), t = child(pt, "t");
                    if (type.equals("doc") && prSet != null) {
                        m.put("layoutFamily", prSet.getAttribute("loCatId"));
                        m.put("layoutId", lastSegment(prSet.getAttribute("loTypeId")));
                        m.put("quickStyle", lastSegment(prSet.getAttribute("qsTypeId")));
                        m.put("colorStyle", lastSegment(prSet.getAttribute("csTypeId")));
                    } else if ((type.isEmpty() || type.equals("node") || type.equals("asst")) && t != null) {
                        texts.add(text(t));
                    }
                }
            } catch (Exception ex) {
                throw new AxyraIoException("cannot read SmartArt data: " + ex.getMessage(), ex);
            }
            m.put("fromRow", a.getFrom().getRow());
            m.put("fromCol", a.getFrom().getCol());
            m.put("toRow", a.getTo().getRow());
            m.put("toCol", a.getTo().getCol());
            m.put("nodeTexts", texts);
            out.add(m);
        }
        return out;
    }

    private static String attrNs(XmlObject o, String ns, String name) {
        try (XmlCursor c = o.newCursor()) {
            return c.getAttributeText(new QName(ns, name));
        }
    }

    private static Element child(Element e, String local) {
        for (var n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && NS_DGM.equals(c.getNamespaceURI()) && local.equals(c.getLocalName())) {
                return c;
            }
        }
        return null;
    }

    /** A node's text: its paragraphs' a:t runs, paragraphs joined by newlines. */
    private static String text(Element t) {
        StringBuilder sb = new StringBuilder();
        NodeList ps = t.getElementsByTagNameNS(NS_A, "p");
        for (int i = 0; i < ps.getLength(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            NodeList runs = ((Element) ps.item(i)).getElementsByTagNameNS(NS_A, "t");
            for (int k = 0; k < runs.getLength(); k++) {
                sb.append(runs.item(k).getTextContent());
            }
        }
        return sb.toString();
    }

    private static String lastSegment(String uri) {
        return uri == null || uri.isEmpty() ? null : uri.substring(uri.lastIndexOf('/') + 1);
    }
}
