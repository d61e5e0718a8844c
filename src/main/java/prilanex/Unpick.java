/*
 * Wraps the unpick library to restore named constants in compiled classes. The constructor turns a
 * lookup from class names to bytes into a resolver that parses classes into ASM trees. The library
 * uses that resolver both when checking and when applying definitions. loadDefinitions must run
 * before apply; apply transforms one class and returns its rewritten bytes. validateDefinitions
 * checks the texts without loading them and reports at most one problem.
 */
package prilanex;

import daomephsta.unpick.api.ConstantUninliner;
import daomephsta.unpick.api.ValidatingUnpickV3Visitor;
import daomephsta.unpick.api.classresolvers.IClassResolver;
import daomephsta.unpick.api.constantgroupers.ConstantGroupers;
import daomephsta.unpick.constantmappers.datadriven.parser.UnpickSyntaxException;
import daomephsta.unpick.constantmappers.datadriven.parser.v3.UnpickV3Reader;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public final class Unpick
{
	private static final String VERSION_HEADER = "unpick v4";

	private final IClassResolver resolver;
	private ConstantUninliner uninliner;

	public Unpick(Function<String, byte[]> binaryClassSource)
	{
		// Returns null for names the source cannot supply; debug info and frames are dropped
		// because only declarations are looked up.
		this.resolver = name ->
		{
			byte[] bytes = binaryClassSource.apply(name);
			if (bytes == null)
			{
				return null;
			}
			ClassNode node = new ClassNode();
			new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return node;
		};
	}

	public void loadDefinitions(String[] definitions) throws IOException
	{
		// Each text becomes its own mapping source. openDefinition throws on the first text with a
		// bad header, before uninliner is assigned, so a failed load leaves the previous uninliner
		// in place.
		ConstantGroupers.DataDrivenBuilder builder = ConstantGroupers.dataDriven().classResolver(resolver);
		for (String definition : definitions)
		{
			builder.mappingSource(openDefinition(definition));
		}
		// A later call replaces the uninliner outright rather than adding to it.
		this.uninliner = ConstantUninliner.builder().classResolver(resolver).grouper(builder.build()).build();
	}

	public UnpickDiagnostic validateDefinitions(String[] definitions, Predicate<String> packageExists) throws IOException
	{
		ValidatingUnpickV3Visitor visitor = new ValidatingUnpickV3Visitor(resolver)
		{
			@Override
			public boolean packageExists(String packageName)
			{
				return packageExists.test(packageName);
			}
		};
		// All texts feed one shared visitor in order. A syntax error stops the loop and reports
		// that text's index.
		for (int i = 0; i < definitions.length; i++)
		{
			try (UnpickV3Reader reader = new UnpickV3Reader(openDefinition(definitions[i])))
			{
				reader.accept(visitor);
			}
			catch (UnpickSyntaxException e)
			{
				return new UnpickDiagnostic(i, e);
			}
		}
		// Checks that span definitions run only after every text has been read. Only the first
		// error is returned, with index 0 when there is one text and -1 otherwise. null means
		// valid.
		List<UnpickSyntaxException> errors = visitor.finishValidation();
		return errors.isEmpty() ? null : new UnpickDiagnostic(definitions.length == 1 ? 0 : -1, errors.get(0));
	}

	private static StringReader openDefinition(String definition)
	{
		if (!definition.equals(VERSION_HEADER)
			&& !definition.startsWith(VERSION_HEADER + "\n")
			&& !definition.startsWith(VERSION_HEADER + "\r"))
		{
			throw new UnpickSyntaxException(1, 1, "Expected version header: " + VERSION_HEADER);
		}
		return new StringReader(definition);
	}

	public record UnpickDiagnostic(int definitionIndex, UnpickSyntaxException exception)
	{
	}

	public byte[] apply(byte[] binaryClass)
	{
		// apply needs the uninliner that loadDefinitions builds.
		if (uninliner == null)
		{
			throw new IllegalStateException("Unpick definitions have not been loaded");
		}

		ClassNode node = new ClassNode();
		// A full read (flags 0) keeps code, debug info and frames, so the transformer sees the
		// instructions and the writer copies the rest back.
		new ClassReader(binaryClass).accept(node, 0);
		uninliner.transform(node);

		// Only max stack/locals are recomputed, so common super class lookups are not expected
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS)
		{
			@Override
			protected String getCommonSuperClass(String type1, String type2)
			{
				throw new UnsupportedOperationException();
			}
		};
		node.accept(writer);
		return writer.toByteArray();
	}
}
