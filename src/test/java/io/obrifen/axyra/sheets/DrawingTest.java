/*
 * Tests drawing content on sheets and workbooks: pictures, header and footer pictures,
 * backgrounds, OLE objects, shapes, form controls and SmartArt. Every test but the SmartArt one
 * goes through roundTrip. roundTrip builds content in one workbook, saves it to a file in the
 * JUnit temporary directory, and runs the checks on a copy opened from that file, so reads and
 * later edits act on what the xlsx file kept. image supplies small picture bytes whose colour
 * argument tells one image from another. The SmartArt test builds its file directly with Apache
 * POI and only opens it through Workbook.
 */
package io.obrifen.axyra.sheets;

import io.obrifen.axyra.sheets.content.FormControl;
import io.obrifen.axyra.sheets.content.FormControlType;
import io.obrifen.axyra.sheets.content.OleObject;
import io.obrifen.axyra.sheets.content.SmartArt;
import io.obrifen.axyra.sheets.style.Color;
import io.obrifen.axyra.sheets.template.TemplateMarkers;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTTwoCellAnchor;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drawing jobs: pictures, header/footer pictures, backgrounds, OLE objects, shapes, form controls, SmartArt. */
class DrawingTest {

    /**
     * JUnit creates this directory for the test and removes it afterwards; roundTrip writes its
     * files here.
     */
    @TempDir
    Path dir;

    // ---- Helpers ----

    private static byte[] image(String format, int rgb) {
        // A 3 by 2 image with only the top-left pixel set from rgb, so the colour argument tells
        // the images of one test apart.
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Builds a workbook, saves it, and runs {@code check} on the reopened copy. */
    private void roundTrip(Consumer<Workbook> build, Consumer<Workbook> check) {
        // System.nanoTime in the name gives each call its own file.
        Path file = dir.resolve("book" + System.nanoTime() + ".xlsx");
        try (Workbook wb = Workbook.create()) {
            build.accept(wb);
            // The try closes the built workbook before it is opened again from the file, so the
            // check sees only what was saved.
            wb.save(file);
        }
        try (Workbook wb = Workbook.open(file)) {
            check.accept(wb);
        }
    }

    // ---- Pictures ----

    @Test
    void picturesEmbedReadBackAndRemove() {
        byte[] png = image("png", 0xFF0000);
        byte[] jpg = image("jpeg", 0x00FF00);
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            // The four-number form anchors from cell (1, 2) to cell (4, 5) and returns the new
            // index, 0.
            assertEquals(0, s.addPicture(png, "png", 1, 2, 4, 5));
            // The full form adds offsets inside the start and end cells: start (6, 0) with offsets
            // 1000 and 2000, end (8, 3) with 3000 and 4000.
            assertEquals(1, s.addPicture(jpg, "jpeg", 6, 0, 1000, 2000, 8, 3, 3000, 4000));
            // The shape lets the end of the test show that clearing pictures leaves shapes alone.
            s.addShape("rect", null, 0, 0, 1, 1);
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(2, s.pictureCount());
            assertArrayEquals(png, s.pictureData(0));
            assertEquals("png", s.pictureFormat(0));
            assertEquals("jpeg", s.pictureFormat(1));
            assertArrayEquals(new int[] {1, 2, 4, 5}, s.pictureAnchor(0));
            assertArrayEquals(new int[] {6, 0, 1000, 2000, 8, 3, 3000, 4000}, s.pictureAnchorFull(1));
            // Out-of-range indices give null rather than throwing.
            assertNull(s.pictureData(2));
            assertNull(s.pictureFormat(-1));

            assertFalse(s.removePicture(2));
            assertFalse(s.removePicture(-1));
            assertEquals(2, s.pictureCount());
            // Removing index 0 shifts the jpeg down to index 0.
            assertTrue(s.removePicture(0));
            assertEquals(1, s.pictureCount());
            assertArrayEquals(jpg, s.pictureData(0));
            s.clearPictures();
            assertEquals(0, s.pictureCount());
            assertEquals(1, s.shapeCount());
        });
    }

    @Test
    void offsetsPastTheCellCarryIntoLaterCells() {
        // 685800 EMU (0.75in) is 3.6 default rows of 15pt; 914400 EMU (1in) is more than one
        // default column but less than two.
        roundTrip(wb -> wb.sheet(0).addPicture(image("png", 1), "png", 2, 1, 0, 0, 2, 1, 685800, 914400),
            wb -> {
                // The row offset of 685800 carries into later rows: 685800 / 190500 is 3.6, so the
                // end row moves from 2 to 5, and 685800 - 3 × 190500 = 114300 remains as the row
                // offset. One column is carried, moving the end column from 1 to 2, and the
                // remainder is checked loosely because it depends on the column width.
                int[] a = wb.sheet(0).pictureAnchorFull(0);
                assertArrayEquals(new int[] {2, 1, 0, 0, 5, 2}, java.util.Arrays.copyOf(a, 6));
                assertEquals(685800 - 3 * 190500, a[6]);
                assertTrue(a[7] > 0 && a[7] < 914400 / 2 + 1, "column offset " + a[7]);
            });
    }

    @Test
    void templateImageMarkerPlacesAPictureOfFixedSize() {
        byte[] png = image("png", 0x0000FF);
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            s.cell(0, 0).setValue(CellValue.text("Logo"));
            // The marker names the key "logo" in the map passed to process.
            s.cell(1, 1).setValue(CellValue.text("${image:logo}"));
            TemplateMarkers.process(s, Map.of("logo", png));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(1, s.pictureCount());
            assertArrayEquals(png, s.pictureData(0));
            // The picture gets a fixed size from the marker cell (1, 1) to (4, 2), and the marker
            // text is cleared.
            assertArrayEquals(new int[] {1, 1, 4, 2}, s.pictureAnchor(0));
            assertEquals(CellValue.blank(), s.cell(1, 1).value());
        });
    }

    @Test
    void linkedPictureKeepsItsTargetAndNoBytes() {
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            s.addPicture(image("png", 2), "png", 0, 0, 2, 2);
            // The linked picture takes the next index, 1, after the embedded one; it stores only
            // its target, so its data reads as null.
            assertEquals(1, s.addLinkedPicture("https://example.com/logo.png", "png", 3, 1, 6, 4));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(2, s.pictureCount());
            assertEquals("https://example.com/logo.png", s.pictureLinkTarget(1));
            assertNull(s.pictureData(1));
            assertArrayEquals(new int[] {3, 1, 6, 4}, s.pictureAnchor(1));
            // The embedded picture has no target, and an index past the end also gives null.
            assertNull(s.pictureLinkTarget(0));
            assertNull(s.pictureLinkTarget(5));
        });
    }

    @Test
    void headerFooterPicturePerSection() {
        byte[] png = image("png", 3);
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            // Section codes are matched without regard to case, so "ch" is accepted and read back
            // as "CH"; RFEVEN is a section of the even-page footer.
            assertTrue(s.setHeaderFooterPicture("ch", png, "png", 40, 20));
            assertTrue(s.setHeaderFooterPicture("RFEVEN", png, "png", 40, 20));
            // An unknown code or empty image bytes are refused with false.
            assertFalse(s.setHeaderFooterPicture("XH", png, "png", 40, 20));
            assertFalse(s.setHeaderFooterPicture("LH", new byte[0], "png", 40, 20));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertArrayEquals(png, s.headerFooterPictureData("CH"));
            assertArrayEquals(png, s.headerFooterPictureData("RFEVEN"));
            assertNull(s.headerFooterPictureData("LH"));
            // The plain RF section stays empty, since only its even-page form got the picture.
            assertNull(s.headerFooterPictureData("RF"));
            // Each picture is shown through an &G code in its own section: the centre of the
            // header and the right of the even footer.
            assertEquals(List.of("&C&G", "&R&G"), List.of(s.header(), s.evenFooter()));
            // Removal returns true only the first time and takes the &G code out of the header
            // text.
            assertTrue(s.removeHeaderFooterPicture("CH"));
            assertFalse(s.removeHeaderFooterPicture("CH"));
            assertNull(s.headerFooterPictureData("CH"));
            assertFalse(s.header().contains("&G"), s.header());
        });
    }

    @Test
    void backgroundImageIsReplacedAndCleared() {
        byte[] first = image("png", 4);
        byte[] second = image("jpeg", 5);
        roundTrip(wb -> {
            wb.sheet(0).setBackgroundImage(first, "png");
            // The second call replaces the first, so the jpeg bytes and format are what come back.
            wb.sheet(0).setBackgroundImage(second, "jpeg");
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertArrayEquals(second, s.backgroundImage());
            assertEquals("jpeg", s.backgroundImageFormat());
            // Clearing returns true only while an image is set.
            assertTrue(s.clearBackgroundImage());
            assertFalse(s.clearBackgroundImage());
            assertNull(s.backgroundImage());
            assertNull(s.backgroundImageFormat());
        });
    }

    // ---- OLE objects ----

    @Test
    void oleObjectsEmbedAnchorReplaceAndRemove() {
        byte[] icon = image("png", 6);
        roundTrip(wb -> {
            // OLE objects are numbered per workbook, not per sheet, and each add returns the next
            // index.
            assertEquals(0, wb.addOleObject("notes.txt", "Package", "first".getBytes(StandardCharsets.UTF_8)));
            assertEquals(1, wb.addOleObject("data.bin", "Package", new byte[] {1, 2, 3}));
            // Data is replaced by index; index 2 does not exist, so the call gives false.
            assertTrue(wb.setOleObjectData(0, "changed".getBytes(StandardCharsets.UTF_8)));
            assertFalse(wb.setOleObjectData(2, new byte[1]));
            // Anchoring shows object 1 on the first sheet with the png as its icon, from (2, 2) to
            // (5, 4); an unknown index is refused.
            assertTrue(wb.sheet(0).anchorOleObject(1, icon, "png", 2, 2, 5, 4));
            assertFalse(wb.sheet(0).anchorOleObject(2, icon, "png", 2, 2, 5, 4));
        }, wb -> {
            List<OleObject> all = wb.oleObjects();
            assertEquals(2, all.size());
            assertEquals("notes.txt", all.get(0).name());
            assertEquals("Package", all.get(0).progId());
            assertArrayEquals("changed".getBytes(StandardCharsets.UTF_8), all.get(0).data());
            assertArrayEquals(new byte[] {1, 2, 3}, all.get(1).data());
            // The icon is neither a picture nor a shape of the sheet.
            assertEquals(0, wb.sheet(0).pictureCount());
            assertEquals(0, wb.sheet(0).shapeCount());
            // Removal returns true only once, after which just notes.txt is left.
            assertTrue(wb.removeOleObject(1));
            assertFalse(wb.removeOleObject(1));
            assertEquals(List.of("notes.txt"), wb.oleObjects().stream().map(OleObject::name).toList());
        });
    }

    // ---- Shapes ----

    @Test
    void shapesTextBoxesAndConnectorsShareOneList() {
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            // Shapes, text boxes and connectors take their indices from one list: 0, 1, 2.
            assertEquals(0, s.addShape("ellipse", "Hi", 0, 0, 2, 2));
            assertEquals(1, s.addTextBox("Note", 3, 0, 5, 3));
            assertEquals(2, s.addConnector("straightConnector1", 6, 0, 8, 4));
            // Unknown preset names throw AxyraException, and the failed calls use no index, so the
            // next rect gets 3.
            assertThrows(AxyraException.class, () -> s.addShape("blob", null, 0, 0, 1, 1));
            assertThrows(AxyraException.class, () -> s.addConnector("blob", 0, 0, 1, 1));
            assertEquals(3, s.addShape("rect", null, 9, 0, 10, 1));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(4, s.shapeCount());
            assertEquals("ellipse", s.shapeType(0));
            assertEquals("Hi", s.shapeText(0));
            // A text box reads back as a rect carrying its text.
            assertEquals("rect", s.shapeType(1));
            assertEquals("Note", s.shapeText(1));
            assertEquals("straightConnector1", s.shapeType(2));
            // Neither the connector nor a shape added with null text has any text.
            assertNull(s.shapeText(2));
            assertNull(s.shapeText(3));
            assertNull(s.shapeType(4));
            assertFalse(s.removeShape(4));
            // Removing index 1 moves the connector down to index 1.
            assertTrue(s.removeShape(1));
            assertEquals(3, s.shapeCount());
            assertEquals("straightConnector1", s.shapeType(1));
        });
    }

    @Test
    void shapePropertiesAreSetAndReadBack() {
        // A style element that refers to theme accent1 colours and the minor font; it is stored as
        // given and read back as XML.
        String style = "<xdr:style><a:lnRef idx=\"2\"><a:schemeClr val=\"accent1\"/></a:lnRef>"
            + "<a:fillRef idx=\"1\"><a:schemeClr val=\"accent1\"/></a:fillRef>"
            + "<a:effectRef idx=\"0\"><a:schemeClr val=\"accent1\"/></a:effectRef>"
            + "<a:fontRef idx=\"minor\"><a:schemeClr val=\"lt1\"/></a:fontRef></xdr:style>";
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            s.addShape("rect", "A", 1, 1, 3, 4);
            s.addShape("triangle", "B", 5, 1, 7, 4);
            s.setShapeText(0, "Changed");
            s.setShapeFillColor(0, Color.rgb(0x12, 0x34, 0x56));
            s.setShapeLineColor(0, Color.rgb(0, 0x0A, 0xFF));
            s.setShapeStyleXml(0, style);
            s.setShapeRotation(0, 45.5);
            s.setShapeFlip(0, true, false);
            s.setShapeHyperlink(0, "https://example.com/a");
            // The second hyperlink replaces the first.
            s.setShapeHyperlink(0, "https://example.com/b");
            s.setShapeAltText(0, "a box");
            s.setShapeFillColor(1, Color.rgb(1, 2, 3));
            // Passing null clears a fill or line colour, so shape 1 reads back with neither.
            s.setShapeFillColor(1, null);
            s.setShapeLineColor(1, null);
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals("Changed", s.shapeText(0));
            // Only the low 24 bits are compared, leaving out the alpha byte of the ARGB value.
            assertEquals(0x123456, s.shapeFillColor(0).argb() & 0xFFFFFF);
            assertEquals(0x000AFF, s.shapeLineColor(0).argb() & 0xFFFFFF);
            assertTrue(s.shapeStyleXml(0).contains("accent1") && s.shapeStyleXml(0).contains("fontRef"));
            assertEquals(45.5, s.shapeRotation(0), 1e-6);
            assertArrayEquals(new boolean[] {true, false}, s.shapeFlip(0));
            assertArrayEquals(new int[] {1, 1, 3, 4}, s.shapeAnchor(0));
            assertEquals("https://example.com/b", s.shapeHyperlink(0));
            assertEquals("a box", s.shapeAltText(0));
            assertNull(s.shapeFillColor(1));
            assertNull(s.shapeLineColor(1));
            assertNull(s.shapeHyperlink(1));
            assertNull(s.shapeAltText(1));
            assertArrayEquals(new boolean[] {false, false}, s.shapeFlip(1));
            // An index past the end gives an empty array, not null.
            assertArrayEquals(new boolean[0], s.shapeFlip(9));
            // Setting null style XML removes the style altogether.
            s.setShapeStyleXml(0, null);
            assertNull(s.shapeStyleXml(0));
        });
    }

    @Test
    void groupAndUngroupShapes() {
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            s.addShape("rect", "one", 1, 1, 3, 3);
            s.addShape("ellipse", "two", 2, 5, 6, 8);
            s.addConnector("line", 8, 0, 9, 2);
            // Grouping needs at least two existing shapes: index 7 does not exist and a single
            // shape is refused, both with -1.
            assertEquals(-1, s.groupShapes("bad", 0, 7));
            assertEquals(-1, s.groupShapes("single", 1));
            // The pair is taken out of the list and the group is appended after the remaining
            // line, so the group's index is 1.
            assertEquals(1, s.groupShapes("pair", 0, 1));
        }, wb -> {
            Sheet s = wb.sheet(0);
            assertEquals(2, s.shapeCount());
            assertEquals("line", s.shapeType(0));
            assertEquals("group", s.shapeType(1));
            // The group's anchor is the bounding box of its members: from (1, 1), the smaller
            // start, to (6, 8), the larger end.
            assertArrayEquals(new int[] {1, 1, 6, 8}, s.shapeAnchor(1));
            // Ungrouping a shape that is not a group returns false.
            assertFalse(s.ungroupShapes(0));
            // The members come back at the group's place, indices 1 and 2, each with its own
            // anchor.
            assertTrue(s.ungroupShapes(1));
            assertEquals(3, s.shapeCount());
            assertEquals("one", s.shapeText(1));
            assertArrayEquals(new int[] {1, 1, 3, 3}, s.shapeAnchor(1));
            assertEquals("two", s.shapeText(2));
            assertArrayEquals(new int[] {2, 5, 6, 8}, s.shapeAnchor(2));
        });
    }

    // ---- Form controls ----

    @Test
    void formControlsOfEveryTypeRoundTrip() {
        List<FormControl> made = new ArrayList<>();
        roundTrip(wb -> {
            Sheet s = wb.sheet(0);
            // The checkbox links to D3 and takes index 0.
            assertEquals(0, s.addCheckbox("Agree", 0, 0, 1, 2, "D3"));
            int row = 2;
            for (FormControlType t : FormControlType.values()) {
                // UNKNOWN is skipped, and so is CHECK_BOX, which was already added above.
                if (t == FormControlType.UNKNOWN || t == FormControlType.CHECK_BOX) {
                    continue;
                }
                // Every builder property is set on each control, so the JSON comparison below
                // checks all of them after saving.
                FormControl c = FormControl.of(t, t.code()).anchor(row, 0, row + 1, 2)
                    .anchorOffsets(10, 20, 30, 40).linkedCell("E" + row).listFillRange("A1:A5")
                    .selectedIndex(2).dropLines(5).value(3).range(0, 10).increment(2).page(4)
                    .text("label " + row).threeD(true).build();
                made.add(c);
                // With the checkbox at 0, each new control's index equals the size of made once it
                // has been added.
                assertEquals(made.size(), s.addFormControl(c));
                row += 2;
            }
        }, wb -> {
            Sheet s = wb.sheet(0);
            List<FormControl> all = s.formControls();
            assertEquals(made.size() + 1, s.formControlCount());
            assertEquals(FormControlType.CHECK_BOX, all.get(0).type());
            assertEquals("D3", all.get(0).linkedCell());
            for (int i = 0; i < made.size(); i++) {
                assertEquals(made.get(i).toJson(), all.get(i + 1).toJson());
            }
            assertEquals(FormControlType.GROUP_BOX, all.get(all.size() - 1).type());
            // toBuilder copies a control that was read back so one field can change; an update at
            // an index past the end returns false.
            assertTrue(s.updateFormControl(0, all.get(0).toBuilder().checked(true).build()));
            assertTrue(s.formControls().get(0).checked());
            assertFalse(s.updateFormControl(99, all.get(0)));
            assertTrue(s.removeFormControl(0));
            assertFalse(s.removeFormControl(99));
            // Removing index 0 brings the first control from the loop to the front, an option
            // button.
            assertEquals(FormControlType.OPTION_BUTTON, s.formControls().get(0).type());
        });
    }

    // ---- SmartArt ----

    @Test
    void smartArtNodesAreReadFromTheDataPart() throws Exception {
        String dgm = "http://schemas.openxmlformats.org/drawingml/2006/diagram";
        String a = "http://schemas.openxmlformats.org/drawingml/2006/main";
        // The data part holds five points: a doc point carrying the layout, style and colour type
        // ids, an untyped point "Plan", a parTrans point, a node point whose text is split over
        // two runs, and a pres point.
        String data = "<dgm:dataModel xmlns:dgm=\"" + dgm + "\" xmlns:a=\"" + a + "\"><dgm:ptLst>"
            + "<dgm:pt modelId=\"0\" type=\"doc\"><dgm:prSet loTypeId=\"urn:microsoft.com/office/officeart/2005/8/layout/process1\""
            + " loCatId=\"process\" qsTypeId=\"urn:microsoft.com/office/officeart/2005/8/quickstyle/simple1\""
            + " csTypeId=\"urn:microsoft.com/office/officeart/2005/8/colors/accent1_2\"/>"
            + "<dgm:t><a:p><a:r><a:t>doc</a:t></a:r></a:p></dgm:t></dgm:pt>"
            + "<dgm:pt modelId=\"1\"><dgm:t><a:bodyPr/><a:p><a:r><a:t>Plan</a:t></a:r></a:p></dgm:t></dgm:pt>"
            + "<dgm:pt modelId=\"2\" type=\"parTrans\"><dgm:t><a:p><a:r><a:t>x</a:t></a:r></a:p></dgm:t></dgm:pt>"
            + "<dgm:pt modelId=\"3\" type=\"node\"><dgm:t><a:p><a:r><a:t>Bu</a:t></a:r><a:r><a:t>ild</a:t></a:r></a:p></dgm:t></dgm:pt>"
            + "<dgm:pt modelId=\"4\" type=\"pres\"><dgm:prSet presName=\"p\"/></dgm:pt></dgm:ptLst></dgm:dataModel>";
        Path file = dir.resolve("smartart.xlsx");
        try (XSSFWorkbook x = new XSSFWorkbook()) {
            XSSFDrawing d = x.createSheet("S").createDrawingPatriarch();
            // The diagram data is written as its own package part and linked from the drawing by a
            // relationship, whose id is what the anchor's r:dm attribute names.
            PackagePart part = x.getPackage().createPart(PackagingURIHelper.createPartName("/xl/diagrams/data1.xml"),
                "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml");
            try (OutputStream o = part.getOutputStream()) {
                o.write(data.getBytes(StandardCharsets.UTF_8));
            }
            String rid = d.getPackagePart().addRelationship(part.getPartName(), TargetMode.INTERNAL,
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData").getId();
            // The anchor spans column 1, row 2 to column 6, row 12 and holds a graphic frame whose
            // graphic data uses the diagram namespace.
            d.getCTDrawing().addNewTwoCellAnchor().set(CTTwoCellAnchor.Factory.parse(
                "<xdr:twoCellAnchor xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\""
                + " xmlns:a=\"" + a + "\" xmlns:dgm=\"" + dgm + "\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                + "<xdr:from><xdr:col>1</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>2</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>"
                + "<xdr:to><xdr:col>6</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>12</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>"
                + "<xdr:graphicFrame macro=\"\"><xdr:nvGraphicFramePr><xdr:cNvPr id=\"2\" name=\"Diagram 1\"/><xdr:cNvGraphicFramePr/>"
                + "</xdr:nvGraphicFramePr><xdr:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/></xdr:xfrm>"
                + "<a:graphic><a:graphicData uri=\"" + dgm + "\"><dgm:relIds r:dm=\"" + rid + "\"/></a:graphicData></a:graphic>"
                + "</xdr:graphicFrame><xdr:clientData/></xdr:twoCellAnchor>",
                new XmlOptions().setLoadReplaceDocumentElement(null)));
            try (OutputStream o = java.nio.file.Files.newOutputStream(file)) {
                x.write(o);
            }
        }
        try (Workbook wb = Workbook.open(file)) {
            Sheet s = wb.sheet(0);
            assertEquals(1, s.smartArtCount());
            SmartArt art = s.smartArts().get(0);
            // Only the untyped and node points are read as nodes, their runs joined into "Build",
            // while doc, parTrans and pres are skipped. The type ids are reduced to their last
            // path part, and the anchor is given from row 2, column 1 to row 12, column 6.
            assertEquals(new SmartArt("process", "process1", "simple1", "accent1_2", 2, 1, 12, 6, List.of("Plan", "Build")), art);
            // The diagram's frame counts as neither a shape nor a picture.
            assertEquals(0, s.shapeCount());
            assertEquals(0, s.pictureCount());
        }
    }
}
