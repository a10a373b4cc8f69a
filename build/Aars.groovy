// Build step run by gmavenplus in generate-sources (see pom.xml).
// 1. Resolves the Android libraries (AARs) named in the properties aars.main and aars.test the way
//    Gradle does: the highest requested version wins, a POM's dependencyManagement acts as a
//    constraint, and a "jar" that only exists as an aar is taken as the aar.
// 2. Unzips each library's classes onto the class path (target/classes, or target/test-classes for
//    test-only libraries), renaming META-INF/*.kotlin_module per library so that none is lost.
// 3. Compiles every library's res/ and src/main/res with aapt2 and links them into one resource
//    table (target/resources.ap_) with the R class of each package; the ids of the first commit's
//    R.java files must come out the same, or the build fails.
// 4. Writes target/src-main: src/main/java less the files listed in build/left-out.txt.
import java.nio.file.*
import java.util.zip.ZipFile
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
File base = project.basedir
File target = new File(project.build.directory)
target.mkdirs()

// Libraries that come through Maven's own dependencies (pom.xml) are not unzipped again.
def fromMaven = { String ga ->
    ga.startsWith('org.jetbrains.kotlin:') || ga.startsWith('org.jetbrains.kotlinx:kotlinx-coroutines-') ||
        ga == 'com.google.guava:listenablefuture' || ga.startsWith('com.squareup.okhttp3:') ||
        ga.startsWith('com.squareup.okio:') || ga == 'junit:junit'
}
def cleanVersion = { String v ->
    if (v == null) return null
    v = v.trim()
    if (v.startsWith('[') || v.startsWith('(')) {
        def parts = v.substring(1, v.length() - 1).split(',')
        return parts[0].trim() ?: parts[-1].trim()
    }
    v
}
def newer = { String a, String b -> a == null ? b : (b == null ? a : (new ComparableVersion(a) >= new ComparableVersion(b) ? a : b)) }
def descriptors = [:]
def describe = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
        def result = system.readArtifactDescriptor(repoSession,
            new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
        def deps = result.dependencies.findAll { d ->
            !d.optional && !(d.scope in ['test', 'provided', 'system'])
        }.collect { d -> [ga: "${d.artifact.groupId}:${d.artifact.artifactId}".toString(),
                          v: cleanVersion(d.artifact.version), ext: d.artifact.extension] }
        def managed = result.managedDependencies.collect { d ->
            [ga: "${d.artifact.groupId}:${d.artifact.artifactId}".toString(), v: cleanVersion(d.artifact.version)] }
        [deps: deps, managed: managed]
    }
}

// Gradle-style resolution to a fixed point: returns ga -> [v, ext]
def resolveGraph = { List<String> roots ->
    Map<String, String> selected = [:]
    Map<String, String> ext = [:]
    for (int round = 0; round < 30; round++) {
        Map<String, String> wanted = [:]
        Map<String, String> constraint = [:]
        def queue = new ArrayDeque<String>()
        def seen = new LinkedHashSet<String>()
        roots.each { r ->
            def (g, a, v) = r.split(':')
            def ga = "$g:$a".toString()
            wanted[ga] = newer(wanted[ga], v)
            ext.putIfAbsent(ga, 'aar')
            queue << ga
        }
        while (!queue.isEmpty()) {
            def ga = queue.poll()
            if (!seen.add(ga)) continue
            def v = selected[ga] ?: wanted[ga]
            def d = describe(ga, v)
            d.deps.each { dep ->
                if (fromMaven(dep.ga)) return
                wanted[dep.ga] = newer(wanted[dep.ga], dep.v)
                if (!ext.containsKey(dep.ga) || dep.ext == 'aar') ext[dep.ga] = dep.ext
                queue << dep.ga
            }
            d.managed.each { m -> if (m.v) constraint[m.ga] = newer(constraint[m.ga], m.v) }
        }
        Map<String, String> next = [:]
        seen.each { ga ->
            def v = newer(wanted[ga], constraint[ga])
            // A constraint to a version that is not published (ui-test-junit4 1.9.4) is passed over.
            try { describe(ga, v) } catch (Exception ignored) { v = wanted[ga] }
            next[ga] = v
        }
        if (next == selected) break
        selected = next
    }
    selected.collectEntries { ga, v -> [(ga): [v, ext[ga]]] }
}

def fetch = { String ga, String v, String extension ->
    def (g, a) = ga.split(':')
    for (e in ([extension, 'aar', 'jar'] as LinkedHashSet)) {
        try {
            return system.resolveArtifact(repoSession,
                new ArtifactRequest(new DefaultArtifact(g, a, e, v), repos, null)).artifact.file
        } catch (Exception ignored) { }
    }
    log.info("no aar or jar for $ga:$v (a POM-only module)")
    null
}

def roots = { String prop -> project.properties[prop].split(',').collect { it.trim() }.findAll { it } }
def mainGraph = resolveGraph(roots('aars.main'))
def testGraph = resolveGraph(roots('aars.main') + roots('aars.test'))
def listing = new StringBuilder()
mainGraph.sort().each { ga, p -> listing << "main $ga:${p[0]}\n" }
testGraph.sort().each { ga, p -> if (!mainGraph.containsKey(ga)) listing << "test $ga:${p[0]}\n" }
listing << "class files at most Java 17 (61)\n"
File stamp = new File(target, 'aars/resolved.txt')
File classesDir = new File(project.build.outputDirectory)
File testClassesDir = new File(project.build.testOutputDirectory)
File aarDir = new File(target, 'aars')

def unzipClasses = { InputStream jarStream, File out, String tag ->
    def zin = new java.util.zip.ZipInputStream(jarStream)
    def entry
    while ((entry = zin.nextEntry) != null) {
        def name = entry.name
        if (entry.directory || name.endsWith('module-info.class') || name.startsWith('META-INF/versions/') ||
            name.matches('META-INF/[^/]+\\.(SF|RSA|DSA|MF)')) continue
        if (name.startsWith('META-INF/') && name.endsWith('.kotlin_module')) {
            name = 'META-INF/' + tag + '_' + name.substring(9)
        }
        def f = new File(out, name)
        f.parentFile.mkdirs()
        if (name.endsWith('.class')) {
            // The tests run on JDK 17, which refuses newer class files; io.github.kyant0:backdrop
            // ships Java 21 ones (major 65) whose code is plain Java 17 bytecode, so they are
            // marked 61.
            byte[] b = zin.readAllBytes()
            if (b.length > 8 && (((b[6] & 0xff) << 8) | (b[7] & 0xff)) > 61) { b[6] = 0; b[7] = 61 }
            f.bytes = b
        } else {
            f.withOutputStream { it << zin }
        }
    }
}

def libraries = []   // [ga, file, scope]
testGraph.sort().each { ga, p ->
    def scope = mainGraph.containsKey(ga) ? 'main' : 'test'
    def v = scope == 'main' ? mainGraph[ga][0] : p[0]
    def ext = scope == 'main' ? mainGraph[ga][1] : p[1]
    def f = fetch(ga, v, ext)
    if (f != null) libraries << [ga, f, scope]
}

boolean fresh = !stamp.exists() || stamp.text != listing.toString() || !new File(classesDir, 'META-INF/.aars').exists()
if (fresh) {
    aarDir.deleteDir()
    aarDir.mkdirs()
    libraries.each { ga, File f, scope ->
        File out = scope == 'main' ? classesDir : testClassesDir
        String tag = ga.replace(':', '_')
        if (f.name.endsWith('.aar')) {
            File libDir = new File(aarDir, tag)
            def zip = new ZipFile(f)
            zip.entries().each { e ->
                if (e.directory) return
                if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
                    zip.getInputStream(e).withCloseable { unzipClasses(it, out, tag + '_' + e.name.replaceAll('[^A-Za-z0-9]', '')) }
                } else if (e.name.startsWith('res/') || e.name == 'AndroidManifest.xml' || e.name.startsWith('assets/')) {
                    def dest = new File(libDir, e.name)
                    dest.parentFile.mkdirs()
                    zip.getInputStream(e).withCloseable { s -> dest.withOutputStream { it << s } }
                }
            }
            zip.close()
        } else {
            f.withInputStream { unzipClasses(it, out, tag) }
        }
    }
    new File(classesDir, 'META-INF').mkdirs()
    new File(classesDir, 'META-INF/.aars').text = 'unzipped by build/Aars.groovy\n'
    stamp.text = listing.toString()
    log.info("unzipped ${libraries.size()} libraries")
}

// ---- resources ----
def run = { List<String> cmd ->
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = proc.inputStream.text
    if (proc.waitFor() != 0) throw new IllegalStateException("failed: ${cmd.join(' ')}\n$out")
    out
}
def (pg, pa, pv) = project.properties['android.resources.platform'].split(':')
File platform = system.resolveArtifact(repoSession,
    new ArtifactRequest(new DefaultArtifact(pg, pa, 'jar', pv), repos, null)).artifact.file
File resOut = new File(target, 'res')
resOut.mkdirs()
def packages = new LinkedHashSet<String>()
def overlays = []
libraries.each { ga, File f, scope ->
    File libDir = new File(aarDir, ga.replace(':', '_'))
    File manifest = new File(libDir, 'AndroidManifest.xml')
    if (!manifest.exists()) return
    def pkg = (manifest.text =~ /package\s*=\s*"([^"]+)"/)
    if (pkg.find()) packages << pkg.group(1)
    File res = new File(libDir, 'res')
    if (res.exists() && res.listFiles()) {
        File flat = new File(resOut, ga.replace(':', '_') + '.zip')
        if (fresh || !flat.exists()) run(['aapt2', 'compile', '--dir', res.path, '-o', flat.path])
        overlays << flat.path
    }
}
File appRes = new File(base, 'src/main/res')
File appFlat = new File(resOut, 'app.zip')
appFlat.delete()
run(['aapt2', 'compile', '--dir', appRes.path, '-o', appFlat.path])
File rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
project.addCompileSourceRoot(rDir.path)
packages << 'com.cyrovio.schedule.core'
def link = ['aapt2', 'link', '-I', platform.path, '--manifest', new File(base, 'src/main/AndroidManifest.xml').path,
            '-o', new File(target, 'resources.ap_').path, '--java', rDir.path, '--auto-add-overlay',
            '--non-final-ids', '--extra-packages', packages.join(':')]
File assets = new File(base, 'src/main/assets')
if (assets.exists()) link += ['-A', assets.path]
overlays.each { link += ['-R', it] }
link += ['-R', appFlat.path]
run(link)

// The first commit's R.java files stay as they are: their ids must be the linked ones.
['com/cyrovio/schedule/compose/R.java', 'com/cyrovio/schedule/core/R.java'].each { path ->
    def given = new File(base, 'src/main/java/' + path).text
    def linked = new File(rDir, path).text
    def ids = { String text ->
        def map = [:]
        String type = null
        text.eachLine { line ->
            def t = (line =~ /class (\w+)/)
            if (t.find()) type = t.group(1)
            def m = (line =~ /int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)/)
            if (m.find()) map["$type.${m.group(1)}".toString()] = Long.decode(m.group(2))
        }
        map
    }
    def want = ids(given), got = ids(linked)
    def wrong = want.findAll { k, v -> got[k] != v }.collect { k, v -> "$k: R.java says $v, linked ${got[k]}" }
    if (wrong) throw new IllegalStateException("resource ids differ from $path:\n" + wrong.join('\n'))
}

// ---- sources: src/main/java less build/left-out.txt ----
def leftOut = new File(base, 'build/left-out.txt').readLines()
    .collect { it.replaceAll('#.*', '').trim() }.findAll { it }.toSet()
Path src = new File(base, 'src/main/java').toPath()
Path dst = new File(target, 'src-main').toPath()
if (Files.exists(dst)) dst.toFile().deleteDir()
int taken = 0
Files.walk(src).filter { Files.isRegularFile(it) }.each { Path p ->
    def rel = src.relativize(p).toString().replace('\\', '/')
    if (leftOut.contains(rel) || leftOut.any { it.endsWith('/') && rel.startsWith(it) }) return
    Path d = dst.resolve(rel)
    Files.createDirectories(d.parent)
    try { Files.createLink(d, p) } catch (Exception e) { Files.copy(p, d) }
    taken++
}
log.info("sources: $taken files in the build, ${leftOut.size()} entries left out (build/left-out.txt)")
