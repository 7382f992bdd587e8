/*
 * Turns a newline-separated print script into either a list of PrintElement objects or an XML
 * template string. Lines starting with "!" become setting commands, lines starting with "*" become
 * output commands, and any other line is dropped. Both public entry points run the same parse. A
 * builder then cuts the commands into runs, keeps the run's current settings on a scratch object,
 * and copies them onto each text output it meets. These builds have side effects: the element
 * builder sends line spacing straight to PrinterDeviceImpl, and the template builder stores QR
 * code content and image data in PrinterDeviceImpl.printerMap under the names its lines carry.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cylalix.smartpos.tysmartposapi.impl.PrinterDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;

import java.util.ArrayList;
import java.util.List;

public class PrintUtils {

    public static final int SONGTI = 0;
    public static final int FANGSONG = 1;
    public static final int KAITI = 2;
    public static final int YAHEI = 3;
    public static final int SONGTI_BOLD = 4;
    public static final int FANGSONG_BOLD = 5;
    public static final int KAITI_BOLD = 6;
    public static final int YAHEI_BOLD = 7;
    public static final int IMPACT = 8;
    public static final int AVENAIR = 9;


    /**
     * Type tags set on every PrintCmd: CMD_SET for "!" lines and CMD_OUT for "*" lines. Both
     * builders decide where runs end by these tags alone.
     */
    public static final int CMD_SET = 1;
    public static final int CMD_OUT = 2;


    /**
     * Parses the script, then serializes the commands through buildPrintLine and
     * XmlUtil.createXML. A null script, or one with no "!" or "*" lines, gives "" and leaves
     * printerMap untouched.
     */
    public static String convertCmdToTemplateFormat(String pettern) {
        List<PrintCmd> cmds = parsePrinterStr(pettern);
        return buildTemplate(cmds);
    }


    /**
     * Parses the script and builds printable elements. A script that yields no commands gives an
     * empty list, and a failure partway through returns the elements built before it.
     */
    public static List<PrintElement> parsePrintLines(String pettern) {

        List<PrintCmd> cmds = parsePrinterStr(pettern);
        return buildPrintElement(cmds);
    }


    private static List<PrintCmd> parsePrinterStr(String printerStr) {
        List<PrintCmd> cmds = new ArrayList<>();
        // One try wraps the whole loop. A failing line ends parsing there, and the commands
        // gathered so far are still returned. A null script returns an empty list.
        try {
            String[] scripts = printerStr.split("\n");
            for (String script : scripts) {

                // A blank line, such as the one between two newlines in "\n\n", would make
                // substring(1) throw and, through the outer catch, stop all parsing. It is passed
                // through unchanged instead, and it then matches neither prefix.
                String cmdStr = script.isEmpty() ? script : script.substring(1);
                // The first character only picks the command kind, because cmdStr already has it
                // removed. For example, "!hz l" is passed on as "hz l".
                if (script.startsWith("!")) {
                    PrintCmd cmd = parseSetCmd(cmdStr);
                    cmds.add(cmd);
                }
                if (script.startsWith("*")) {
                    PrintCmd cmd = parseOutCmd(cmdStr);
                    cmds.add(cmd);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmds;
    }


    /**
     * Matches by prefix and splits on single spaces: token 0 is the name and later tokens fill
     * param1 to param3, so "gray 3" gives name gray and param1 "3". If there are too few tokens,
     * the code throws inside the try and keeps the fields set so far, and the command is still
     * typed CMD_SET and returned. A line matching no prefix, or NLPRNOVER, keeps a null name. The
     * builders skip such a command by their null check, but it still counts as a setting when runs
     * are cut. Because matching uses startsWith while the builders compare names exactly, a name
     * such as "hzx" is parsed here but ignored later.
     */
    private static PrintCmd parseSetCmd(String cmdStr) {
        PrintCmd cmd = new PrintCmd();
        try {
            if (cmdStr.startsWith("hz")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            } else if (cmdStr.startsWith("asc")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            } else if (cmdStr.startsWith("gray")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            } else if (cmdStr.startsWith("yspace")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            } else if (cmdStr.startsWith("barcode")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
                cmd.setParam2(arr[2]);
            } else if (cmdStr.startsWith("qrcode")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
                cmd.setParam2(arr[2]);
            } else if (cmdStr.startsWith("NLFONT")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
                cmd.setParam2(arr[2]);
                // param3 is optional, so "NLFONT a b" leaves it unset.
                if(arr.length>=4)cmd.setParam3(arr[3]);
            } else if (cmdStr.startsWith("NLPRNOVER")) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cmd.setType(CMD_SET);
        return cmd;
    }

    /**
     * text, barcode and qrcode are cut at fixed offsets instead of split, so the payload after the
     * one-character alignment keeps its own spaces. For example, "text c Total: 12.00" gives name
     * text, param1 "c" and param2 "Total: 12.00". These offsets assume exactly one space on each
     * side of a one-character alignment. A short line such as "text c" throws at the last
     * substring, so param2 stays null while the command is still typed CMD_OUT.
     */
    private static PrintCmd parseOutCmd(String cmdStr) {
        PrintCmd cmd = new PrintCmd();
        try {
            if (cmdStr.startsWith("text")) {
                cmd.setCmd(cmdStr.substring(0, 4));
                cmd.setParam1(cmdStr.substring(5, 6));
                cmd.setParam2(cmdStr.substring(7));
            } else if (cmdStr.startsWith("feedline")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            } else if (cmdStr.startsWith("line")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
            } else if (cmdStr.startsWith("barcode")) {
                // "barcode" is seven letters, so the alignment sits at offset 8 and the content
                // starts at 10. The qrcode offsets below are one smaller because that name is one
                // letter shorter.
                cmd.setCmd(cmdStr.substring(0, 7));
                cmd.setParam1(cmdStr.substring(8, 9));
                cmd.setParam2(cmdStr.substring(10));
            } else if (cmdStr.startsWith("qrcode")) {
                cmd.setCmd(cmdStr.substring(0, 6));
                cmd.setParam1(cmdStr.substring(7, 8));
                cmd.setParam2(cmdStr.substring(9));
            } else if (cmdStr.startsWith("image")) {
                // Needs three tokens after the name. param1 is handed to BitmapUtils as it is,
                // param2 is a W*H size, and param3 is the data, which the builders split on ";".
                // Data containing a space would be cut at that space.
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
                cmd.setParam2(arr[2]);
                cmd.setParam3(arr[3]);
            } else if (cmdStr.startsWith("pause")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            } else if (cmdStr.startsWith("underline")) {
                String[] arr = cmdStr.split(" ");
                cmd.setCmd(arr[0]);
                cmd.setParam1(arr[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cmd.setType(CMD_OUT);
        return cmd;
    }

    /**
     * Commands are grouped into runs. A run ends just before the first setting that follows an
     * output, so the settings ahead of a group of outputs apply to those outputs.
     */
    private static List<PrintElement> buildPrintElement(List<PrintCmd> cmds) {
        List<PrintElement> pes = new ArrayList<>();
        if (cmds != null && cmds.size() > 0) {
            try {
                // These indexes are declared outside the loop and are not reset between passes.
                // The scan relies on lastOutIndex keeping its value from the previous pass.
                int nextSetIndex = 0;
                int lastOutIndex = 0;
                int index = 0;
                int i;
                int len = cmds.size();
                // The loop stops once index passes the last command. Taking the rest of the list
                // also forces index to len.
                while (index < len) {
                    // Scans forward from index for the end of this run. An output counts only if
                    // it is not the run's first command, and the scan stops at a setting that lies
                    // past the last output seen. Example, with S for a setting and O for an
                    // output, S0 O1 O2 S3 O4: O1 and O2 move lastOutIndex to 2, S3 stops the scan,
                    // and the first run is commands 0 to 2. The next pass starts on S3, which
                    // already lies past lastOutIndex, so it stops at once. That pass then takes
                    // everything to the end, so there are never more than two runs.
                    for (i = index; i < len; i++) {
                        PrintCmd cmd = cmds.get(i);
                        int cmdType = cmd.getType();
                        if (cmdType == CMD_OUT && i != index) {
                            lastOutIndex = i;
                        }
                        if (cmdType == CMD_SET && i > lastOutIndex) {
                            nextSetIndex = i;
                            break;
                        }
                    }
                    List<PrintCmd> list;
                    // When nextSetIndex equals index, the scan found no later boundary: either the
                    // first pass ran out without a break, leaving nextSetIndex at 0, or the pass
                    // stopped on its own first command. In both cases the run is the rest of the
                    // list.
                    if (nextSetIndex == index) {
                        list = cmds.subList(index, len);
                        index = len;
                    } else {
                        list = cmds.subList(index, nextSetIndex);
                        index = nextSetIndex;
                    }
                    // pe only holds this run's current settings and is never added to the result.
                    // Because it is created fresh for each run, settings do not carry over from
                    // the first run into the second.
                    PrintElement pe = new PrintElement();

                    for (i = 0; i < list.size(); i++) {
                        PrintCmd cmd = list.get(i);
                        String cmdStr = cmd.getCmd();
                        int cmdType = cmd.getType();
                        if (cmdType == CMD_SET && cmdStr != null) {
                            // An hz value outside the listed letters leaves the size as it was, so
                            // "hz x" after "hz l" keeps size 5.
                            if (cmdStr.equalsIgnoreCase("hz")) {
                                String param = cmd.getParam1();
                                if ("s".equalsIgnoreCase(param)) {
                                    pe.setTextSize(1);
                                } else if ("n".equalsIgnoreCase(param)) {
                                    pe.setTextSize(3);
                                } else if ("l".equalsIgnoreCase(param)) {
                                    pe.setTextSize(5);
                                } else if ("h".equalsIgnoreCase(param)) {
                                    pe.setTextSize(6);
                                } else if ("sn".equalsIgnoreCase(param)) {
                                    pe.setTextSize(11);
                                } else if ("sl".equalsIgnoreCase(param)) {
                                    pe.setTextSize(12);
                                } else if ("nl".equalsIgnoreCase(param)) {
                                    pe.setTextSize(13);
                                } else if ("hl".equalsIgnoreCase(param)) {
                                    pe.setTextSize(14);
                                }
                            } else if (cmdStr.equalsIgnoreCase("asc")) {
                                //do nothing
                            } else if (cmdStr.equalsIgnoreCase("gray")) {
                                // set the text boldness
                                String param = cmd.getParam1();
                                // A missing or non-numeric value throws here, and the outer catch
                                // ends the whole build, keeping only elements already added.
                                // Values 1 to 5 clear bold; anything else, such as 0 or 6, sets
                                // it.
                                int gray = Integer.parseInt(param);
                                if (gray >= 1 && gray <= 5) {
                                    pe.setBold(false);
                                } else {
                                    pe.setBold(true);
                                }
                            } else if (cmdStr.equalsIgnoreCase("yspace")) {
                                //Set line space
                                String param = cmd.getParam1();
                                int ySpace = Integer.parseInt(param);
                                // The spacing is sent to the shared PrinterDeviceImpl instance
                                // during the build rather than stored on any element. A missing or
                                // non-numeric value throws as gray does.
                                PrinterDeviceImpl.getInstance().setLineSpace(ySpace);
                            } else if (cmdStr.equalsIgnoreCase("barcode")) {
                            } else if (cmdStr.equalsIgnoreCase("qrcode")) {
                            } else if (cmdStr.startsWith("NLFONT")) {
                                cmd.getParam1();
                                cmd.getParam2();

                            } else if (cmdStr.startsWith("NLPRNOVER")) {
                            }
                        } else if (cmdType == CMD_OUT) {
                            // An output with a null name, which comes from a "*" line matching no
                            // known prefix, throws at this call. The outer catch then stops the
                            // build with the elements made so far.
                            if (cmdStr.equalsIgnoreCase("text")) {
                                // Each text line is a new element that takes the run's size and
                                // bold as they stand at this point, so a setting later in the same
                                // run affects only later lines. A param1 of l, c or r sets
                                // alignment 1, 2 or 3. Any other value keeps pe's alignment, which
                                // this method never sets.
                                PrintElement peText = new PrintElement();
                                peText.setAlign(pe.getAlign());
                                String param = cmd.getParam1();
                                if ("l".equalsIgnoreCase(param)) {
                                    peText.setAlign(1);
                                } else if ("c".equalsIgnoreCase(param)) {
                                    peText.setAlign(2);
                                } else if ("r".equalsIgnoreCase(param)) {
                                    peText.setAlign(3);
                                }
                                param = cmd.getParam2();
                                peText.setText(param);
                                peText.setTextSize(pe.getTextSize());
                                peText.setBold(pe.isBold());
                                pes.add(peText);
                            } else if (cmdStr.equalsIgnoreCase("feedline")) {
                                String param = cmd.getParam1();
                                // Only a plain digit count adds lines: "feedline 3" adds three
                                // elements of three spaces each, and "feedline x" adds none. A
                                // missing count leaves param null, so matches throws and ends the
                                // build.
                                if (param.matches("^\\d+$")) {
                                    int lines = Integer.parseInt(param);

                                    for (int j = 0; j < lines; j++) {
                                        PrintElement peFeedLine = new PrintElement("   ");
                                        pes.add(peFeedLine);
                                    }
                                }

                            } else if (cmdStr.equalsIgnoreCase("line")) {
                                //use hyphen print
                                PrintElement peLine = new PrintElement("--------------------------------", 2);
                                pes.add(peLine);
                            } else if (cmdStr.equalsIgnoreCase("barcode")) {
                                String param1 = cmd.getParam1();
                                String param2 = cmd.getParam2();
                                if (param1.equalsIgnoreCase("l")) ;
                                else if (param1.equalsIgnoreCase("c")) ;
                                else if (param1.equalsIgnoreCase("r")) ;
                                // The content in param2 is turned into a bitmap by EncodingHandler
                                // using fixed arguments, and the element carries only that bitmap.
                                Bitmap bmp = EncodingHandler.createQRCode(8, param2, 384, 200);
                                PrintElement peBarCode = new PrintElement(bmp);
                                pes.add(peBarCode);
                            } else if (cmdStr.equalsIgnoreCase("qrcode")) {
                                String param1 = cmd.getParam1();
                                String param2 = cmd.getParam2();
                                if (param1.equalsIgnoreCase("l")) ;
                                else if (param1.equalsIgnoreCase("c")) ;
                                else if (param1.equalsIgnoreCase("r")) ;
                                Bitmap bmp = EncodingHandler.createQRCode(9, param2, 250, 250);
                                PrintElement peQrCode = new PrintElement(bmp);
                                pes.add(peQrCode);
                            } else if (cmdStr.equalsIgnoreCase("image")) {
                                String param1 = cmd.getParam1();
                                //get the product size ,spilt from width and height,separated by *
                                String param2 = cmd.getParam2();
                                //param is start with bitmap prefix,here ignore the bitmap prefix
                                String param3 = cmd.getParam3().split(";")[1];
                                // param2 must have the form W*H, so "200*100" gives width 200 and
                                // height 100. The star is escaped because split takes a regex. A
                                // missing part, or a param3 without ";", throws and ends the
                                // build.
                                int width = Integer.parseInt(param2.split("\\*")[0]);
                                int height = Integer.parseInt(param2.split("\\*")[1]);
                                Bitmap bmp = BitmapUtils.zoomBmp(param3, width, height, param1);
                                PrintElement peImage = new PrintElement(bmp);
                                pes.add(peImage);

                            } else if (cmdStr.equalsIgnoreCase("pause")) {


                            } else if (cmdStr.equalsIgnoreCase("underline")) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pes;
    }


    /**
     * Null or empty input gives "" without calling the builder. Otherwise the result is whatever
     * createXML returns, which is also "" if the serializer fails.
     */
    private static String buildTemplate(List<PrintCmd> cmds) {
        String template = "";
        if (cmds != null && cmds.size() > 0) {
            List<PrintLine> pts = buildPrintLine(cmds);
            template = XmlUtil.createXML(pts);

        }
        return template;
    }


    /**
     * Uses the same two-pass run scan as buildPrintElement, but it keeps each run's settings as
     * strings on a scratch PrintLine and turns every output into a PrintLine for the template.
     * Unlike the element builder, gray is stored as given, and yspace becomes a feed value that
     * later text lines copy. There is no null check here because buildTemplate makes it first. Any
     * exception ends the build and returns the lines built so far.
     */
    private static List<PrintLine> buildPrintLine(List<PrintCmd> cmds) {
        List<PrintLine> pts = new ArrayList<>();

        try {
            int nextSetIndex = 0;
            int lastOutIndex = 0;
            int index = 0;
            int i, k;
            int len = cmds.size();

            // The name given to the fourth image of a run.
            String logoName = "Logo";

            while (index < len) {
                for (k = index; k < len; k++) {
                    PrintCmd cmd = cmds.get(k);
                    int cmdType = cmd.getType();
                    if (cmdType == CMD_OUT && k != index) {
                        lastOutIndex = k;
                    }
                    if (cmdType == CMD_SET && k > lastOutIndex) {
                        nextSetIndex = k;
                        break;
                    }
                }
                List<PrintCmd> list;
                if (nextSetIndex == index) {
                    list = cmds.subList(index, len);
                    index = len;
                } else {
                    list = cmds.subList(index, nextSetIndex);
                    index = nextSetIndex;
                }
                PrintLine pt = new PrintLine();
                // Counts images within this run only. It is reset for each run, so images in the
                // second run start again at Image1.
                int imageFlag = 0;

                for (i = 0; i < list.size(); i++) {
                    PrintCmd cmd = list.get(i);
                    String cmdStr = cmd.getCmd();
                    int cmdType = cmd.getType();
                    if (cmdType == CMD_SET && cmdStr != null) {
                        if (cmdStr.equalsIgnoreCase("hz")) {
                            String param = cmd.getParam1();
                            if ("s".equalsIgnoreCase(param)) {
                                pt.setTextsize("1");
                            } else if ("n".equalsIgnoreCase(param)) {
                                pt.setTextsize("3");
                            } else if ("l".equalsIgnoreCase(param)) {
                                pt.setTextsize("5");
                            } else if ("h".equalsIgnoreCase(param)) {
                                pt.setTextsize("6");
                            } else if ("sn".equalsIgnoreCase(param)) {
                                pt.setTextsize("11");
                            } else if ("sl".equalsIgnoreCase(param)) {
                                pt.setTextsize("12");
                            } else if ("nl".equalsIgnoreCase(param)) {
                                pt.setTextsize("13");
                            } else if ("hl".equalsIgnoreCase(param)) {
                                pt.setTextsize("14");
                            }
                        } else if (cmdStr.equalsIgnoreCase("asc")) {
                            //do nothing
                        } else if (cmdStr.equalsIgnoreCase("gray")) {
                            String param = cmd.getParam1();
                            int gray = Integer.parseInt(param);
                            // Stored as given, without the 1 to 5 test the element builder
                            // applies. A non-numeric value throws and ends the build.
                            pt.setGray(gray);
                        } else if (cmdStr.equalsIgnoreCase("yspace")) {
                            //Set line space
                            String param = cmd.getParam1();
                            // A yspace without a value gives feed "0" rather than null. The value
                            // is copied onto text lines that follow it in this run.
                            if (TextUtils.isEmpty(param)) {
                                pt.setFeedpaper("0");
                            } else {
                                pt.setFeedpaper(param);
                            }
                        } else if (cmdStr.equalsIgnoreCase("barcode")) {
                        } else if (cmdStr.equalsIgnoreCase("qrcode")) {
                        } else if (cmdStr.startsWith("NLFONT")) {
                            String param1 = cmd.getParam1();//nl font
                            String param2 = cmd.getParam2();//nl font style
                            if ("hz".equals(param1)) {

                                if ("0".equals(param2)) {
                                }
                                if ("1".equals(param2)) {
                                }
                                if ("2".equals(param2)) {
                                }
                                if ("3".equals(param2)) {
                                }
                                if ("4".equals(param2)) {
                                }
                            }
                            if ("asc".equals(param1)) {
                                if ("0".equals(param2)) {
                                }
                                if ("1".equals(param2)) {
                                }
                                if ("2".equals(param2)) {
                                }
                            }

                        } else if (cmdStr.startsWith("NLPRNOVER")) {
                        }
                    } else if (cmdType == CMD_OUT) {
                        if (cmdStr.equalsIgnoreCase("text")) {
                            // Copies size, gray and feed from the run's settings as they stand
                            // now. Alignment stays unset unless param1 is l, c or r.
                            PrintLine ptText = new PrintLine();
                            String param = cmd.getParam1();
                            if ("l".equalsIgnoreCase(param)) {
                                ptText.setAlign("1");
                            } else if ("c".equalsIgnoreCase(param)) {
                                ptText.setAlign("2");
                            } else if ("r".equalsIgnoreCase(param)) {
                                ptText.setAlign("3");
                            }
                            param = cmd.getParam2();
                            ptText.setTitle(param);
                            ptText.setTextsize(pt.getTextsize());
                            ptText.setGray(pt.getGray());
                            ptText.setFeedpaper(pt.getFeedpaper());
                            pts.add(ptText);
                        } else if (cmdStr.equalsIgnoreCase("feedline")) {

                            PrintLine ptFeedLine = new PrintLine();
                            String lineFeed = "                                ";
                            ptFeedLine.setTitle(lineFeed);
                            ptFeedLine.setAlign("1");
                            ptFeedLine.setTextsize("3");
                            String param = cmd.getParam1();
                            // The count becomes a feed of count times 1000, so "feedline 2" gives
                            // "2000". Unlike the element builder, this adds one line rather than
                            // one per count. A non-digit count still adds the blank line, just
                            // with no feed set.
                            if (param.matches("^\\d+$")) {
                                int lines = Integer.parseInt(param);
                                int yspace = lines * 1000;
                                ptFeedLine.setFeedpaper(String.valueOf(yspace));
                            }
                            pts.add(ptFeedLine);
                        } else if (cmdStr.equalsIgnoreCase("line")) {
                            //print like this"------------------------"
                            PrintLine ptLine = new PrintLine();
                            ptLine.setTextsize("5");
                            ptLine.setFeedpaper("1000");
                            ptLine.setAlign("1");
                            ptLine.setTitle("------------------------");
                            pts.add(ptLine);
                        } else if (cmdStr.equalsIgnoreCase("barcode")) {
                            PrintLine ptBarcode = new PrintLine();
                            ptBarcode.setTextsize("3");
                            ptBarcode.setFeedpaper("6000");
                            String param1 = cmd.getParam1();
                            String param2 = cmd.getParam2();
                            if (param1.equalsIgnoreCase("l")) {
                                ptBarcode.setAlign("1");
                            } else if (param1.equalsIgnoreCase("c")) {
                                ptBarcode.setAlign("2");
                            } else if (param1.equalsIgnoreCase("r")) {
                                ptBarcode.setAlign("3");
                            }
                            // The barcode content goes into the title attribute itself, whereas
                            // the qrcode content below is kept out of the XML.
                            ptBarcode.setTitle(param2);
                            pts.add(ptBarcode);

                        } else if (cmdStr.equalsIgnoreCase("qrcode")) {
                            PrintLine ptQrcode = new PrintLine();
                            ptQrcode.setTitle("");
                            ptQrcode.setTextsize("3");
                            ptQrcode.setFeedpaper("6000");
                            String param1 = cmd.getParam1();
                            String param2 = cmd.getParam2();
                            if (param1.equalsIgnoreCase("l")) {
                                ptQrcode.setAlign("1");
                            } else if (param1.equalsIgnoreCase("c")) {
                                ptQrcode.setAlign("2");
                            } else if (param1.equalsIgnoreCase("r")) {
                                ptQrcode.setAlign("3");
                            }
                            // The line carries only the name "Barcode", and the content is stored
                            // in PrinterDeviceImpl.printerMap under that same key, so the XML
                            // holds none of it.
                            ptQrcode.setName("Barcode");
                            PrinterDeviceImpl.printerMap.put("Barcode", param2);
                            pts.add(ptQrcode);

                        } else if (cmdStr.equalsIgnoreCase("image")) {
                            PrintLine image = new PrintLine();
                            image.setTitle("");
                            image.setAlign("2");
                            image.setTextsize("3");
                            image.setFeedpaper("10000");

                            String param1 = cmd.getParam1();
                            //get the product size ,spilt from width and height,separated by *
                            String param2 = cmd.getParam2();
                            //param is start with bitmap prefix,here ignore the bitmap prefix
                            String param3 = cmd.getParam3().split(";")[1];
                            int width = Integer.parseInt(param2.split("\\*")[0]);
                            int height = Integer.parseInt(param2.split("\\*")[1]);
                            // The scaled image comes back as a string. Like QR content, it is
                            // stored in printerMap under the name chosen below rather than written
                            // into the XML.
                            String bitmapStr = BitmapUtils.zoomBase64(param3, width, height, param1);

                            // The image's position within the run picks its name: first Image1,
                            // second Image2, third Image3, fourth Logo, fifth CardHolderSignature.
                            // From the sixth on, the line gets no name and its data is not stored,
                            // but the line is still added.
                            if (imageFlag == 0) {
                                image.setName("Image1");
                                PrinterDeviceImpl.printerMap.put("Image1", bitmapStr);
                            } else if (imageFlag == 1) {
                                image.setName("Image2");
                                PrinterDeviceImpl.printerMap.put("Image2", bitmapStr);
                            } else if (imageFlag == 2) {
                                image.setName("Image3");

                                PrinterDeviceImpl.printerMap.put("Image3", bitmapStr);
                            } else if (imageFlag == 3) {
                                image.setName(logoName);
                                PrinterDeviceImpl.printerMap.put(logoName, bitmapStr);
                            } else if (imageFlag == 4) {
                                image.setName("CardHolderSignature");
                                PrinterDeviceImpl.printerMap.put("CardHolderSignature", bitmapStr);
                            }
                            pts.add(image);
                            imageFlag += 1;
                        } else if (cmdStr.equalsIgnoreCase("pause")) {

                        } else if (cmdStr.equalsIgnoreCase("underline")) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pts;
    }

}
