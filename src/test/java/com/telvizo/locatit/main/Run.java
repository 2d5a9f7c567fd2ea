/*
 * Runs LocatIt the way a user would, as a separate JVM started with the test classpath. The
 * example input files are copied into a working directory first. The child's stdout and stderr go
 * together into run.log in that directory, and the result holds the exit code plus that whole
 * text. Helpers then read SAM/BAM output with htsjdk or plain text lines, so tests can inspect
 * what was written.
 */
package com.telvizo.locatit.main;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs LocatIt as a user does, in a child JVM, on copies of the example data. */
class Run {
    /**
     * These are file names under src/test/resources/example, which is resolved against the test
     * JVM's working directory.
     */
    static final String[] EXAMPLE = {"in.sam", "index2.fastq", "design.bed", "covered.bed"};

    final int exit;
    final String output;

    private Run(int exit, String output) {
        this.exit = exit;
        this.output = output;
    }

    static Path example(Path dir) throws IOException {
        for (String name : EXAMPLE)
            Files.copy(Path.of("src/test/resources/example", name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        return dir;
    }

    static Run main(Path dir, String... args) throws Exception {
        return java(dir, Map.of(), List.of(), "com.telvizo.locatit.main.LocatIt", args);
    }

    /** Starts the class's main with the test classpath; stdout and stderr are read together. */
    static Run java(Path dir, Map<String, String> env, List<String> jvmOptions, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // The child runs inside dir, so relative file names in args resolve against the copied
        // example files.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("run.log").toFile());
        // Removed first so that a value in the test JVM's own environment never reaches the child.
        // A test that wants this variable passes it in env, which is applied afterwards.
        builder.environment().remove("AGILENT_MBC_DEDUP_ARGS");
        builder.environment().putAll(env);
        Process process = builder.start();
        // A child still running after 120 seconds is killed, and the test fails instead of
        // hanging.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("no end within 120 s: " + command);
        }
        return new Run(process.exitValue(), Files.readString(dir.resolve("run.log")));
    }

    static List<SAMRecord> records(Path file) throws IOException {
        List<SAMRecord> list = new ArrayList<>();
        // With SILENT validation, records that fail htsjdk's checks are still read instead of
        // stopping the read.
        try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(file.toFile())) {
            reader.forEach(list::add);
        }
        return list;
    }

    static List<SAMRecord> withBarcode(List<SAMRecord> records, String barcode) {
        // Keeps only the records whose XM attribute equals barcode; records with no XM are
        // dropped.
        return records.stream().filter(r -> barcode.equals(r.getAttribute("XM"))).toList();
    }

    static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file);
    }
}
