// Runs inside Maven (gmavenplus-plugin, goal execute, phase generate-sources).
// Bound variables: project (MavenProject), session (MavenSession), log.
//
// 1. Resolves the Android dependency lists (pom properties android.deps.main / android.deps.test)
//    with Maven's own resolver, but Gradle-like: every version range / conflict is settled by
//    "highest version wins", and an artifact referenced as jar that only exists as aar is taken as aar.
// 2. Unpacks every AAR (also AARs that Maven resolved for ordinary dependencies, e.g. Robolectric's
//    androidx.test:monitor) and puts classes.jar (+ libs/*.jar) on the compile/test class path by
//    replacing the project's resolved artifact set (this build's later mojos read it).
// 3. Runs Debian's aapt over the app res + all AAR res dirs: R.java for the app package and every
//    AAR package (--extra-packages), and a resource APK for Robolectric (binary resources mode).
// 4. Writes com/android/tools/test_config.properties into target/test-classes for Robolectric.

import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.artifact.DefaultArtifact as AArtifact
import org.eclipse.aether.graph.Dependency as ADependency
import org.eclipse.aether.graph.Exclusion
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencySelector
import org.eclipse.aether.collection.DependencyCollectionContext
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.util.version.GenericVersionScheme

def t0 = System.currentTimeMillis()
def props = project.properties
File basedir = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, "aars")
def versionScheme = new GenericVersionScheme()
def ver = { String v -> versionScheme.parseVersion(v) }

def coords = { String key ->
    (props.getProperty(key) ?: "").split(/\s+/).collect { it.trim() }.findAll { it && !it.startsWith('#') }
}
def excludedGroups = coords('android.deps.excludeGroups')   // e.g. org.jetbrains.compose.*
def isExcluded = { String g -> excludedGroups.any { p -> p.endsWith('*') ? g.startsWith(p[0..-2]) : g == p } }

RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def baseSession = session.repositorySession
def repos = project.remoteProjectRepositories

// ---------- selector: Maven's default (no test/provided below depth 1, no optional, exclusions), plus excluded groups
class Sel implements DependencySelector {
    int depth; List<Exclusion> excl; Closure isExcluded
    Sel(int d, List<Exclusion> e, Closure x) { depth = d; excl = e; isExcluded = x }
    boolean selectDependency(ADependency d) {
        def a = d.artifact
        if (isExcluded(a.groupId)) return false
        if (depth >= 1) {   // transitive
            if (d.scope in ['test', 'provided', 'system']) return false
            if (d.optional) return false
        }
        return !excl.any { e -> (e.groupId == '*' || e.groupId == a.groupId) && (e.artifactId == '*' || e.artifactId == a.artifactId) }
    }
    DependencySelector deriveChildSelector(DependencyCollectionContext ctx) {
        def d = ctx.dependency
        def ex = new ArrayList<Exclusion>(excl)
        if (d != null) ex.addAll(d.exclusions)
        return new Sel(d == null ? 0 : depth + 1, ex, isExcluded)
    }
    boolean equals(Object o) { o instanceof Sel && o.depth == depth && o.excl == excl }
    int hashCode() { Objects.hash(depth, excl) }
}

// versions pinned in the pom's dependencyManagement (incl. imported BOMs) win, as in Maven
def managed = [:]
// (Groovy pitfall: a GString is not equal to a String as a Java map key -> keys are built with .toString())
project.dependencyManagement?.dependencies?.each { d -> managed["${d.groupId}:${d.artifactId}".toString()] = d.version }

def collectSession = new DefaultRepositorySystemSession(baseSession)
collectSession.setDependencyGraphTransformer(null)             // no conflict resolution: we do it below
collectSession.setDependencySelector(new Sel(0, [], isExcluded))
collectSession.setDependencyManager(new org.eclipse.aether.util.graph.manager.NoopDependencyManager())

// ---------- resolve one list of coordinates, Gradle-like
// candidates for a g:a = every version asked for in the graph + the versions that the POMs' own
// <dependencyManagement> (how Gradle "constraints" land in a POM; AndroidX uses them to align groups)
// name for it; highest wins, a version pinned in this pom's dependencyManagement wins outright.
// A Gradle-only KMP root module (no jar/aar, or a jar with Kotlin metadata only) is replaced by
// its -android (aar) or -jvm (jar) variant, as Gradle does through the .module files.
def descriptorCache = [:]
def localRepoDir = baseSession.localRepository.basedir
def constraintsOf = { a ->
    // read the POM file directly (it was fetched during collection): building a full model per POM is slow
    def key = "${a.groupId}:${a.artifactId}:${a.version}"
    if (!descriptorCache.containsKey(key)) {
        def list = []
        def pom = new File(localRepoDir, baseSession.localRepositoryManager.getPathForLocalArtifact(new AArtifact(a.groupId, a.artifactId, 'pom', a.version)))
        if (pom.isFile()) {
            try {
                def x = new groovy.xml.XmlSlurper(false, false).parse(pom)
                x.dependencyManagement.dependencies.dependency.each { d ->
                    def v = d.version.text()
                    if (v && !v.contains('$') && d.scope.text() != 'import') list << new AArtifact(d.groupId.text(), d.artifactId.text(), 'jar', v)
                }
            } catch (Exception e) { log.debug("pom parse failed: ${pom}: ${e}") }
        }
        descriptorCache[key] = list
    }
    descriptorCache[key]
}
def fileCache = [:]
def resolveFile = { a ->
    def key = "${a.groupId}:${a.artifactId}:${a.version}:${a.extension}"
    if (fileCache.containsKey(key)) return fileCache[key]
    def tryExt = { String ext ->
        try {
            def r = repoSystem.resolveArtifact(baseSession, new ArtifactRequest(new AArtifact(a.groupId, a.artifactId, a.classifier, ext, a.version), repos, null))
            return r.artifact.file
        } catch (Exception e) { return null }
    }
    def f = tryExt(a.extension)
    if (f == null) f = tryExt(a.extension == 'aar' ? 'jar' : 'aar')
    fileCache[key] = f
    return f
}
// a KMP root module's jar holds only Kotlin metadata (no classes): Gradle swaps it for a platform variant
def kmpCache = [:]
def isKmpMetadataJar = { File f ->
    if (!f.name.endsWith('.jar')) return false
    kmpCache.computeIfAbsent(f.path) { p ->
        new ZipFile(f).withCloseable { z -> z.getEntry('META-INF/kotlin-project-structure-metadata.json') != null && !z.entries().any { it.name.endsWith('.class') } }
    }
}
def isPomOnly = { a ->
    try {
        def r = repoSystem.resolveArtifact(baseSession, new ArtifactRequest(new AArtifact(a.groupId, a.artifactId, 'pom', a.version), repos, null))
        return new groovy.xml.XmlSlurper(false, false).parse(r.artifact.file).packaging.text() == 'pom'
    } catch (Exception e) { return false }
}
def toArtifact = { String c ->
    def p = c.split(':')   // g:a:v (aar)  or  g:a:ext:v
    p.length == 3 ? new AArtifact(p[0], p[1], 'aar', p[2]) : new AArtifact(p[0], p[1], p[2], p[3])
}
def unserved = []
def resolveList = { List<String> list ->
    if (list.isEmpty()) return [:]
    def roots = list.collect { toArtifact(it) }
    def virtualRoots = [] as Set        // g:a of KMP roots replaced by their -android variant
    Map keep = null
    for (int round = 0; round < 6; round++) {
        def req = new CollectRequest()
        roots.each { req.addDependency(new ADependency(it, 'compile')) }
        req.setRepositories(repos)
        def tc = System.currentTimeMillis()
        def root = repoSystem.collectDependencies(collectSession, req).root
        log.debug("[android-deps] round ${round}: collected ${roots.size()} roots in ${System.currentTimeMillis() - tc} ms")
        // every node per g:a
        def nodes = [:].withDefault { [] }
        def seen = Collections.newSetFromMap(new IdentityHashMap())
        def walk
        walk = { DependencyNode n -> n.children.each { c -> nodes["${c.artifact.groupId}:${c.artifact.artifactId}".toString()] << c; if (seen.add(c)) walk(c) } }
        walk(root)
        // winners, iterated so that constraints of winning versions only count
        def top = [:]
        nodes.each { k, ns -> top[k] = ns.collect { it.artifact.version }.unique().max { ver(it) } }
        def win = new LinkedHashMap(top)
        for (int it2 = 0; it2 < 5; it2++) {
            def next = new LinkedHashMap(top)
            nodes.each { k, ns ->
                def n = ns.find { it.artifact.version == win[k] }
                if (n == null) return
                constraintsOf(n.artifact).each { m ->
                    def base = "${m.groupId}:${m.artifactId}".toString()
                    [base, base + '-android', base + '-jvm'].each { mk ->   // a constraint on a KMP root also aligns its variants
                        if (next.containsKey(mk) && m.version && !m.version.startsWith('[') && ver(m.version) > ver(next[mk])) next[mk] = m.version
                    }
                }
            }
            if (next == win) break
            win = next
        }
        managed.each { k, v -> if (win.containsKey(k)) win[k] = v }
        // keep what is reachable through nodes of the highest requested version
        keep = new LinkedHashMap()
        def walkWin
        walkWin = { DependencyNode n ->
            n.children.each { c ->
                def a = c.artifact
                def k = "${a.groupId}:${a.artifactId}".toString()
                if (keep.containsKey(k)) return
                if (a.version != top[k]) return
                keep[k] = a.setVersion(win[k])
                walkWin(c)
            }
        }
        walkWin(root)
        virtualRoots.each { keep.remove(it) }
        // KMP roots without a jar/aar -> their -android variant, as an extra root; then collect again
        def added = false
        keep.each { k, a ->
            def f = resolveFile(a)
            if (f != null && !isKmpMetadataJar(f)) return
            if (virtualRoots.contains(k)) return
            for (v in [new AArtifact(a.groupId, a.artifactId + '-android', 'aar', a.version),
                       new AArtifact(a.groupId, a.artifactId + '-jvm', 'jar', a.version)]) {
                if (resolveFile(v) != null) { virtualRoots << k; roots << v; added = true; break }
            }
        }
        log.debug("[android-deps] round ${round}: ${keep.size()} kept, done at ${System.currentTimeMillis() - tc} ms")
        if (!added) break
    }
    virtualRoots.each { keep.remove(it) }
    // no jar/aar: fine if the POM says <packaging>pom</packaging> (e.g. kotlin-stdlib-common 2.x), else an error
    keep.keySet().removeAll(keep.findAll { k, a -> resolveFile(a) == null && isPomOnly(a) }.keySet())
    keep.each { k, a -> if (resolveFile(a) == null) unserved << "${k}:${a.version}" }
    return keep
}

def mainWin = resolveList(coords('android.deps.main'))
def testWin = resolveList(coords('android.deps.main') + coords('android.deps.test'))
testWin.keySet().removeAll(mainWin.keySet())
if (!unserved.isEmpty()) {
    throw new RuntimeException("[android-deps] not served (no jar/aar) at the chosen version: ${unserved.unique()} -- pin a served version in <dependencyManagement>")
}

// ---------- merge into project.artifacts
def classesHandler = new DefaultArtifactHandler('jar')
classesHandler.setExtension('jar'); classesHandler.setLanguage('java'); classesHandler.setAddedToClasspath(true)
// Later mojos recompute project.artifacts from the private resolvedArtifacts set (MojoExecutor calls
// setArtifactFilter per mojo, which drops the cached artifacts set), so edit a copy of that set and put it back.
Set projArtifacts = new LinkedHashSet(project.@resolvedArtifacts ?: project.artifacts)
def byKey = [:]
projArtifacts.each { byKey["${it.groupId}:${it.artifactId}".toString()] = it }
def added = 0, replaced = 0, skipped = []
def addAll = { Map win, String scope ->
    win.each { k, a ->
        def existing = byKey[k]
        if (existing != null) {
            if (ver(existing.version) >= ver(a.version)) return       // Maven's (declared) version wins when not lower
            projArtifacts.remove(existing); replaced++
        }
        def f = resolveFile(a)
        if (f == null) { skipped << "${k}:${a.version}"; log.warn("[android-deps] no jar/aar served for ${k}:${a.version} (skipped)"); return }
        if (isKmpMetadataJar(f)) { skipped << "${k}:${a.version} (KMP metadata only)"; return }
        def type = f.name.endsWith('.aar') ? 'aar' : 'jar'
        def ma = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId, a.version, scope, type, a.classifier ?: null, classesHandler)
        ma.setFile(f)
        projArtifacts.add(ma); byKey[k] = ma; added++
    }
}
addAll(mainWin, 'compile')
addAll(testWin, 'test')

// ---------- unpack every AAR, swap its file for classes.jar, add libs/*.jar
def aars = []   // [artifact, dir]
def unzip = { File zip, File dir ->
    if (new File(dir, '.unpacked').exists() && new File(dir, '.unpacked').lastModified() >= zip.lastModified()) return
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
        }
    }
    new File(dir, '.unpacked').text = zip.path
}
def extraJars = []
new ArrayList(projArtifacts).each { a ->
    def f = a.file
    if (f == null || !f.name.endsWith('.aar')) return
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    unzip(f, dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {   // AAR without code: empty jar keeps the class path valid
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.setFile(classes)
    a.setArtifactHandler(classesHandler)
    aars << [a, dir]
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lj ->
        def la = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + '-libs-' + lj.name.replace('.jar', ''), a.version, a.scope, 'jar', null, classesHandler)
        la.setFile(lj); extraJars << la
    }
}
projArtifacts.addAll(extraJars)
project.setResolvedArtifacts(projArtifacts)
log.info("[android-deps] ${added} added, ${replaced} replaced by higher versions, ${aars.size()} AARs unpacked, ${extraJars.size()} libs jars; skipped (no jar/aar): ${skipped}")
new File(target, 'android-classpath.txt').text = projArtifacts.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope} ${it.file}" }.sort().join('\n') + '\n'

// ---------- resources: patch AAR res for Debian's aapt (framework-res of API 29), then aapt package
def framework = props.getProperty('aapt.framework')
def fixes = [
    // attributes newer than the API 29 framework that aapt cannot resolve
    [~/<attr\s+name="android:lStar"\s*\/>/, ''],
    [~/<attr\s+name="android:lStar"\s+format="[^"]*"\s*\/>/, ''],
    [~/\s+android:lStar="[^"]*"/, ''],
    // aapt2-only short form of an id item
    [~/<id\s+name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>'],
]
def libPackages = new LinkedHashSet()
def resDirs = []
aars.each { pair ->
    def (a, dir) = pair
    def man = new File(dir, 'AndroidManifest.xml')
    if (man.exists()) {
        def m = (man.text =~ /package="([^"]+)"/)
        if (m.find()) libPackages << m.group(1)
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        def patched = new File(dir, 'res-patched')
        if (!new File(dir, '.patched').exists()) {
            patched.deleteDir()
            res.eachFileRecurse { f ->
                if (f.isDirectory()) return
                def out = new File(patched, res.toPath().relativize(f.toPath()).toString())
                out.parentFile.mkdirs()
                if (f.name.endsWith('.xml')) {
                    def txt = f.getText('UTF-8')
                    fixes.each { fx -> txt = txt.replaceAll(fx[0], fx[1]) }
                    out.setText(txt, 'UTF-8')
                } else out.bytes = f.bytes
            }
            new File(dir, '.patched').text = 'ok'
        }
        resDirs << patched
    }
}
def appManifest = new File(basedir, 'src/main/AndroidManifest.xml')
def appPackage = (appManifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
libPackages.remove(appPackage)
File rDir = new File(target, 'generated-sources/android-r')
rDir.deleteDir(); rDir.mkdirs()
File resApk = new File(target, 'android/resources.ap_')
resApk.parentFile.mkdirs(); resApk.delete()
// aapt gets a copy of the manifest; attributes that the API 29 framework-res does not know
// (android:enableOnBackInvokedCallback, android:dataExtractionRules, ...) are stripped from the copy on demand.
File aaptManifest = new File(target, 'android/aapt-manifest/AndroidManifest.xml')   // aapt insists on that file name
aaptManifest.parentFile.mkdirs()
aaptManifest.text = appManifest.text
def runAapt = {
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', aaptManifest.path, '-I', framework,
               '-J', rDir.path, '-F', resApk.path,
               '--min-sdk-version', props.getProperty('android.minSdk', '24'),
               '--target-sdk-version', props.getProperty('android.targetSdk', '35'),
               '--output-text-symbols', resApk.parentFile.path]
    def appRes = new File(basedir, 'src/main/res')
    if (appRes.isDirectory()) { cmd += ['-S', appRes.path] }
    resDirs.each { cmd += ['-S', it.path] }
    def assets = new File(basedir, 'src/main/assets')
    if (assets.isDirectory()) cmd += ['-A', assets.path]
    if (!libPackages.isEmpty()) cmd += ['--extra-packages', libPackages.join(':')]
    new File(target, 'android/aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = proc.inputStream.text
    [proc.waitFor(), out]
}
def (rc, out) = runAapt()
for (int i = 0; i < 3 && rc != 0; i++) {
    def unknown = (out =~ /${java.util.regex.Pattern.quote(aaptManifest.path)}:\d+: error: No resource identifier found for attribute '([A-Za-z]+)' in package 'android'/).collect { it[1] }.unique()
    if (unknown.isEmpty()) break
    log.warn("[android-deps] stripping manifest attributes unknown to Debian's framework-res (API 29) for aapt: ${unknown}")
    def txt = aaptManifest.text
    unknown.each { attr -> txt = txt.replaceAll(/\s+android:${attr}="[^"]*"/, '') }
    aaptManifest.text = txt
    (rc, out) = runAapt()
}
new File(target, 'android/aapt-output.txt').text = out
if (rc != 0) {
    log.error(out)
    throw new RuntimeException("aapt failed with exit code ${rc}; command in target/android/aapt-command.txt")
}
// aapt's R for the app package stays out: the committed src/main/java/ai/midavel/chat/android/R.java stands once
new File(rDir, appPackage.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(rDir.path)

// ---------- sources: files of src/main/java matching a pattern of the pom property midavel.sources.excluded
// (globs relative to src/main/java) stay out of the build (README says why); the rest is linked into
// target/included-sources
def globs = { String key -> coords(key).collect { java.nio.file.FileSystems.default.getPathMatcher("glob:" + it) } }
def excludedSources = globs('midavel.sources.excluded')
if (!excludedSources.isEmpty()) {
    File srcRoot = new File(basedir, 'src/main/java')
    File included = new File(target, 'included-sources')
    included.deleteDir()
    srcRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def rel = srcRoot.toPath().relativize(f.toPath())
        if (excludedSources.any { it.matches(rel) }) return
        def link = new File(included, rel.toString())
        link.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
    }
    project.compileSourceRoots.remove(srcRoot.path)
    project.addCompileSourceRoot(included.path)
}
log.info("[android-deps] aapt: R for ${appPackage} + ${libPackages.size()} library packages from ${resDirs.size()} res dirs")

// ---------- Robolectric (binary resources): test_config.properties on the test class path
File tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
def robo = new Properties()
robo.setProperty('android_merged_manifest', appManifest.absolutePath)
robo.setProperty('android_resource_apk', resApk.absolutePath)
robo.setProperty('android_custom_package', appPackage)
def assetsDir = new File(basedir, 'src/main/assets')
if (assetsDir.isDirectory()) robo.setProperty('android_merged_assets', assetsDir.absolutePath)
tc.withWriter { robo.store(it, 'written by build-support/android-deps.groovy') }
log.info("[android-deps] done in ${System.currentTimeMillis() - t0} ms")
