import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs before compiling (exec-maven-plugin, generate-sources): unpacks each AndroidX/library AAR's
 * classes into target/classes (test AARs into target/test-classes), stages each AAR's res/ for aapt,
 * runs aapt to make R and target/resources.ap_, and writes Robolectric's test_config.properties.
 */
public class Prebuild {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            unpack(aar, target.resolve("classes"), packages, resDirs);
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            unpack(aar, target.resolve("test-classes"), null, null);
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        packages.add("lijie.android.com");
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.valmedor.www\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unpack(Path aar, Path classes, List<String> packages, List<Path> resDirs) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = target.resolve("aar-res/" + name + "/res");
        boolean hasRes = false;
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unjar(in, classes);
                    }
                } else if (n.startsWith("res/") && resDirs != null) {
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.startsWith("res/values") && n.endsWith(".xml")) {
                        String xml = new String(data, StandardCharsets.UTF_8);
                        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
                        data = xml.getBytes(StandardCharsets.UTF_8);
                    }
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                    hasRes = true;
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        pkg = m.group(1);
                    }
                }
            }
        }
        if (hasRes && pkg != null) {
            packages.add(pkg);
            resDirs.add(res);
        }
    }

    static void unjar(InputStream in, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                continue;
            }
            Path out = classes.resolve(e.getName());
            byte[] data = zin.readAllBytes();
            boolean remapped = e.getName().endsWith(".class") && jetify(data);
            if (!remapped && Files.exists(out) && Files.size(out) == data.length) {
                continue;
            }
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
    }

    /** Points a library's references to the old support library's appcompat classes at AndroidX (names of equal length). */
    static boolean jetify(byte[] data) {
        byte[] from = "android/support/v7/".getBytes(StandardCharsets.US_ASCII);
        byte[] to = "androidx/appcompat/".getBytes(StandardCharsets.US_ASCII);
        boolean found = false;
        for (int i = 0; i + from.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + from.length, from, 0, from.length)) {
                System.arraycopy(to, 0, data, i, to.length);
                found = true;
            }
        }
        return found;
    }
}
