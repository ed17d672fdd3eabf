// Prepares an Android app module for a plain Maven + Robolectric build (no Android SDK).
// Run by exec-maven-plugin in generate-sources as:  java tools/AndroidPrep.java <basedir> <pkg,pkg,...>
// Inputs : target/aars/*.aar (copied by maven-dependency-plugin), src/main/AndroidManifest.xml,
//          src/main/res, optional src/main/assets, /usr/share/android-framework-res/framework-res.apk (API 29)
// Outputs: target/classes/...               classes of every AAR (classes.jar + libs/*.jar), so kotlinc, javac
//                                           and surefire see them (the output dir is on every Maven class path)
//          target/generated-sources/r       R.java of the app (from aapt), of every library (from its R.txt) and
//                                           of each other package the app's code takes R from (args[1])
//          target/android/resources.ap_     binary resources compiled by Debian's aapt (v1)
//          target/classes/com/android/tools/test_config.properties   tells Robolectric where they are
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
  static final int MAX_API = 29; // what Debian's framework-res.apk (Android 10) knows
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
    Path target = base.resolve("target"), aarDir = target.resolve("aars"), work = target.resolve("android");
    Path classes = target.resolve("classes"), gen = target.resolve("generated-sources/r");
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res");
    Path assets = base.resolve("src/main/assets");
    String aapt = System.getenv().getOrDefault("AAPT", "aapt");
    long t0 = System.currentTimeMillis();

    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    // Fingerprint of all inputs: skip the whole step when nothing changed (warm builds).
    StringBuilder fp = new StringBuilder(args.length > 1 ? args[1] + "\n" : "");
    for (Path p : aars) fp.append(p.getFileName()).append(Files.size(p)).append('\n');
    for (Path root : List.of(manifest, appRes, assets, base.resolve("tools/AndroidPrep.java")))
      if (Files.exists(root)) try (Stream<Path> s = Files.walk(root)) {
        for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
          fp.append(p).append(Files.getLastModifiedTime(p).toMillis()).append('\n');
      }
    Path stamp = work.resolve("inputs.fingerprint");
    Path config = classes.resolve("com/android/tools/test_config.properties");
    if (Files.exists(stamp) && Files.exists(config) && Files.readString(stamp).equals(fp.toString())) {
      System.out.println("[android-prep] up to date");
      return;
    }
    deleteTree(work);
    deleteTree(gen);
    Files.createDirectories(work);
    Files.createDirectories(gen);
    Files.createDirectories(classes);

    // 1. Unpack each AAR; put its classes.jar (+ libs/*.jar) contents into target/classes.
    Map<String, String> seen = new HashMap<>();
    List<Path> libDirs = new ArrayList<>();
    int nClasses = 0;
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = work.resolve("aar").resolve(name);
      unzip(aar, dir, e -> e.equals("classes.jar") || e.startsWith("libs/") || e.startsWith("res/")
          || e.equals("R.txt") || e.equals("AndroidManifest.xml"));
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
      for (Path jar : jars) {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
          for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
            String prev = seen.put(n, name);
            if (prev != null && !prev.equals(name) && !n.startsWith("META-INF/"))
              System.out.println("[android-prep] WARNING: " + n + " is in both " + prev + " and " + name);
            Path out = safe(classes, n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            nClasses++;
          }
        }
      }
      if (Files.isDirectory(dir.resolve("res"))) libDirs.add(dir);
    }

    // 2. Make library resources digestible for aapt v1 against the API 29 framework.
    int nFixed = fixLibraryResources(libDirs);

    // 3. aapt: compile app + library resources into one resources.ap_, and the app's R.java + R.txt.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", FRAMEWORK, "-F", work.resolve("resources.ap_").toString(),
        "-J", gen.toString(), "--output-text-symbols", work.toString(), "-S", appRes.toString()));
    for (Path d : libDirs) { cmd.add("-S"); cmd.add(d.resolve("res").toString()); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    if (!Files.exists(Paths.get(FRAMEWORK)))
      throw new IllegalStateException(FRAMEWORK + " missing: apt-get install -y aapt android-framework-res");
    Process p;
    try {
      p = new ProcessBuilder(cmd).inheritIO().start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + aapt + ": apt-get install -y aapt android-framework-res", e);
    }
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

    // 4. R classes of the libraries: each one lists its own symbols (its R.txt), with the final ids of
    //    the app's R.txt. (aapt --extra-packages would copy the whole app R into each package: 70 MB.)
    String appPackage = packageOf(manifest);
    Map<String, String> ids = new HashMap<>(); // "type name" -> "int 0x7f..." or "int[] { ... }"
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) ids.put(f[1] + " " + f[2], f[0] + " " + f[3]);
    }
    Map<String, TreeMap<String, TreeSet<String>>> perPackage = new TreeMap<>();
    for (Path d : libDirs) {
      Path rtxt = d.resolve("R.txt");
      if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
      String pkg = packageOf(d.resolve("AndroidManifest.xml"));
      if (pkg.equals(appPackage)) continue;
      TreeMap<String, TreeSet<String>> types = perPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
      for (String line : Files.readAllLines(rtxt)) {
        String[] f = line.split(" ", 4);
        if (f.length == 4) types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(f[2]);
      }
    }
    int missing = 0;
    StringBuilder filtered = new StringBuilder();
    for (var e : perPackage.entrySet()) {
      StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
      for (var t : e.getValue().entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (String n : t.getValue()) {
          String v = ids.get(t.getKey() + " " + n);
          if (v == null) { // resource was filtered out (API > 29 only): keep the field so bytecode links
            missing++;
            filtered.append(e.getKey()).append(".R.").append(t.getKey()).append('.').append(n).append('\n');
            v = t.getKey().equals("styleable") && !n.contains("_") ? "int[] { }" : "int 0";
          }
          String[] tv = v.split(" ", 2);
          sb.append("    public static final ").append(tv[0]).append(' ').append(n).append(" = ")
              .append(tv[1]).append(";\n");
        }
        sb.append("  }\n");
      }
      sb.append("}\n");
      Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb);
    }

    Files.writeString(work.resolve("filtered-symbols.txt"), filtered);

    // 4b. The app's code takes R from several packages besides the manifest's (args[1], comma separated):
    //     each gets an R holding the app's own symbols (those src/main/res declares) with the same ids.
    Set<String> own = ownSymbols(appRes);
    StringBuilder appR = new StringBuilder();
    String type = null;
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length != 4) continue;
      String key = f[1].equals("styleable") ? "styleable " + f[2].split("_")[0] : f[1] + " " + f[2];
      if (!own.contains(key)) continue;
      if (!f[1].equals(type)) {
        if (type != null) appR.append("  }\n");
        appR.append("  public static final class ").append(f[1]).append(" {\n");
        type = f[1];
      }
      appR.append("    public static final ").append(f[0]).append(' ').append(f[2]).append(" = ")
          .append(f[3]).append(";\n");
    }
    if (type != null) appR.append("  }\n");
    List<String> extra = args.length > 1 ? List.of(args[1].split(",")) : List.of();
    for (String pkg : extra) {
      if (pkg.isBlank() || pkg.equals(appPackage)) continue;
      Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, "package " + pkg + ";\n\npublic final class R {\n" + appR + "}\n");
    }

    // 5. Robolectric build-system integration file (read from the test class path).
    Files.createDirectories(config.getParent());
    String props = "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
        + "android_merged_manifest=" + manifest + "\n"
        + "android_custom_package=" + appPackage + "\n"
        + (Files.isDirectory(assets) ? "android_merged_assets=" + assets + "\n" : "");
    Files.writeString(config, props);
    Files.writeString(stamp, fp.toString());
    System.out.printf("[android-prep] %d AARs, %d class-dir entries, %d res dirs (%d files fixed), "
        + "%d library R classes (%d symbols filtered), %d ms%n", aars.size(), nClasses, libDirs.size(),
        nFixed, perPackage.size(), missing, System.currentTimeMillis() - t0);
  }

  /** The only rewrites needed for the pinned library set; each is what aapt2 does implicitly. */
  static int fixLibraryResources(List<Path> libDirs) throws IOException {
    // a) folders for API 30+ (values-v31, color-v31, ...) reference framework resources API 29 lacks
    for (Path d : libDirs) try (Stream<Path> s = Files.list(d.resolve("res"))) {
      for (Path q : s.collect(Collectors.toList())) {
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(q.getFileName().toString());
        if (m.find() && Integer.parseInt(m.group(1)) > MAX_API) deleteTree(q);
      }
    }
    List<Path> xml = new ArrayList<>();
    for (Path d : libDirs) try (Stream<Path> s = Files.walk(d.resolve("res"))) {
      s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(xml::add);
    }
    // b) <macro> (aapt2 only): collect name -> value, then inline every @macro/name reference
    Pattern macroDef = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    Map<String, String> macros = new HashMap<>();
    for (Path f : xml) {
      Matcher m = macroDef.matcher(Files.readString(f));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }
    Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    int changed = 0;
    for (Path f : xml) {
      String s = Files.readString(f), o = s;
      s = macroDef.matcher(s).replaceAll("");
      for (int i = 0; i < 3 && s.contains("@macro/"); i++)
        s = macroRef.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
      // c) <id name="x"/> is aapt2 shorthand for <item type="id" name="x"/>
      s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      // d) forward references to ids declared later in the same layout: let aapt v1 create them
      s = s.replace("=\"@id/", "=\"@+id/");
      // e) percentages in <dimen> (aapt2 accepts them) -> explicit fraction item
      s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
          "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // f) framework attrs re-declared with a format inside declare-styleable ("already defined")
      s = s.replaceAll("<attr (?:format=\"[^\"]*\" )?name=\"(android:[^\"]+)\"(?: format=\"[^\"]*\")?\\s*/>",
          "<attr name=\"$1\"/>");
      // g) android:lStar (API 31, androidx.core >= 1.7): declare a local attr whose R field name is the same
      //    (R.styleable.ColorStateListItem_android_lStar), so core's bytecode still links
      s = s.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
      if (!s.equals(o)) { Files.writeString(f, s); changed++; }
    }
    return changed;
  }

  /** "type name" of each resource src/main/res declares (values entries, files, and ids made with @+id/). */
  static Set<String> ownSymbols(Path res) throws IOException {
    Set<String> own = new HashSet<>();
    if (!Files.isDirectory(res)) return own;
    Pattern entry = Pattern.compile("<(string|color|dimen|bool|integer|style|attr|string-array|integer-array"
        + "|array|plurals|declare-styleable|item)\\b([^>]*)>");
    Pattern name = Pattern.compile("\\bname=\"([^\"]+)\""), itemType = Pattern.compile("\\btype=\"([^\"]+)\"");
    Pattern newId = Pattern.compile("@\\+id/([A-Za-z0-9_]+)");
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        String dir = f.getParent().getFileName().toString().split("-")[0];
        String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
        if (dir.equals("values")) {
          Matcher m = entry.matcher(text);
          while (m.find()) {
            Matcher n = name.matcher(m.group(2));
            if (!n.find() || n.group(1).startsWith("android:")) continue;
            String t = m.group(1);
            if (t.equals("item")) {
              Matcher it = itemType.matcher(m.group(2));
              if (!it.find()) continue; // an item inside a style or an array
              t = it.group(1);
            }
            t = switch (t) {
              case "string-array", "integer-array" -> "array";
              case "declare-styleable" -> "styleable";
              default -> t;
            };
            own.add(t + " " + n.group(1).replace('.', '_'));
          }
        } else {
          own.add(dir + " " + f.getFileName().toString().replaceAll("\\..*$", ""));
        }
        Matcher m = newId.matcher(text);
        while (m.find()) own.add("id " + m.group(1));
      }
    }
    return own;
  }

  static String packageOf(Path manifest) throws IOException {
    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
    if (!m.find()) throw new IllegalStateException("no package in " + manifest);
    return m.group(1);
  }

  interface Filter { boolean want(String entry); }

  static void unzip(Path zip, Path dir, Filter f) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        if (e.isDirectory() || !f.want(e.getName())) continue;
        Path out = safe(dir, e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static Path safe(Path dir, String entry) {
    Path out = dir.resolve(entry).normalize();
    if (!out.startsWith(dir)) throw new IllegalStateException("bad zip entry " + entry);
    return out;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
