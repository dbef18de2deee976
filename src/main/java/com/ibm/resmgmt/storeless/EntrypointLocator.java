/*
 * Builds fixed sets of entry-point methods for a WALA class hierarchy in one of three ways: from
 * method signature strings, from public concrete methods of accepted classes, or from accepted
 * methods that reach a temporal spec's source call. The spec route and expand share one scheme.
 * Bytecode call sites are scanned once to pair each method with its resolved targets. Then a
 * method moves into the frontier when any of its targets is already there. locateEntrypoints
 * ignores its argument and returns the set fixed at construction.
 */
package com.ibm.resmgmt.storeless;

import com.ibm.resmgmt.storeless.spec.Filters;
import com.ibm.resmgmt.storeless.spec.ITemporalSpecification;
import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.CodeScanner;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.util.collections.Filter;
import com.ibm.wala.util.collections.HashSetFactory;
import com.ibm.wala.util.collections.Pair;
import com.ibm.wala.core.util.strings.StringStuff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EntrypointLocator implements IEntrypointLocator {

	/**
	 * Returned as-is by locateEntrypoints, and make(Set) stores the caller's set without copying,
	 * so the caller and this locator share one set.
	 */
	private final Set<IMethod> entrypoints;

	private EntrypointLocator() {
		entrypoints = HashSetFactory.make();
	}

	/**
	 * Gates dbg output to standard error; while false, every dbg call does nothing.
	 */
	private static boolean DEBUG = false;

	@Override
	public Set<IMethod> locateEntrypoints(IClassHierarchy cha) {
		return entrypoints;
	}

	private EntrypointLocator(Set<IMethod> entrypoints) {
		this.entrypoints = entrypoints;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		// Signatures are sorted so the printed list does not depend on set iteration order.
		List<String> names = new ArrayList<>(entrypoints.size());
		for (IMethod m : entrypoints) {
			names.add(m.getReference().getSignature());
		}
		Collections.sort(names);
		b.append("ENTRYPOINTS:");
		for (String n : names) {
			b.append("\n" + n);
		}
		return b.toString();
	}

	public static IEntrypointLocator make(Set<IMethod> entrypoints) {
		return new EntrypointLocator(entrypoints);
	}

	/**
	 * Adds primordial callers of the frontier, up to k levels of calls.
	 */
	public static Set<IMethod> expand(Set<IMethod> frontier, int k) {
		if (frontier.isEmpty()) {
			return frontier;
		}

		// All frontier methods are taken to belong to one hierarchy, and the first one iterated
		// supplies it.
		IClassHierarchy cha = frontier.iterator().next().getClassHierarchy();
		Set<IMethod> kFrontier = new LinkedHashSet<>(frontier);
		List<Pair<IMethod, Set<IMethod>>> worklist = new LinkedList<>();

		for (IClass c : cha) {
			// Only methods of classes from the primordial loader are candidate callers.
			if (!c.getClassLoader().getReference().equals(ClassLoaderReference.Primordial)) {
				continue;
			}
			try {
				for (IMethod m : c.getDeclaredMethods()) {
					// Frontier methods are skipped because they are already in the result.
					if (m.isAbstract() || frontier.contains(m)) {
						continue;
					}

					Collection<CallSiteReference> sites = CodeScanner.getCallSites(m);
					if (!sites.isEmpty()) {
						Set<IMethod> targets = HashSetFactory.make(sites.size());

						for (CallSiteReference cs : sites) {
							for (IMethod target : targets(cha, cs.getDeclaredTarget())) {
								targets.add(target);
							}
						}
						// A method whose call sites resolve to nothing can never join, so it is
						// not queued.
						if (!targets.isEmpty()) {
							worklist.add(Pair.make(m, targets));
						}
					}
				}
			} catch (InvalidClassFileException e) {
				dbg("Invalid class file for " + c);
			}

		}

		int size = 0;

		// Stops after k rounds or once a round adds nothing, and k of zero or less returns just
		// the copy. Each round tests callers against the frontier that the previous round left,
		// so one round adds one call level.
		for (int i = 0; i < k && size < kFrontier.size(); i++) {
			size = kFrontier.size();
			Set<IMethod> previous = HashSetFactory.make(kFrontier);
			for (Iterator<Pair<IMethod, Set<IMethod>>> itr = worklist.iterator(); itr.hasNext();) {
				Pair<IMethod, Set<IMethod>> item = itr.next();
				// Example with k of 2, frontier {A}, B calling A and C calling B: round one adds
				// only B, because C is tested against the snapshot {A}; round two adds C.
				if (containsSome(previous, item.snd)) {
					// Removing the pair once its method joins keeps later rounds from testing it
					// again.
					itr.remove();
					kFrontier.add(item.fst);
				}
			}
		}

		return kFrontier;
	}

	/**
	 * Each string is parsed and resolved; unresolvable or abstract methods are skipped without
	 * error, so the result can be empty even though an empty input throws.
	 */
	public static IEntrypointLocator make(IClassHierarchy cha, Collection<String> specificMethods) {
		if (specificMethods.isEmpty()) {
			throw new IllegalArgumentException("specificMethod must not be empty.");
		}
		EntrypointLocator ret = new EntrypointLocator();
		for (String s : specificMethods) {
			MethodReference mr = StringStuff.makeMethodReference(s);
			IMethod m = cha.resolveMethod(mr);
			if (m != null && !m.isAbstract()) {
				dbgEntry(m);
				ret.entrypoints.add(m);
			} else {
				dbg("Could not resolve to a concrete method: " + mr);
			}
		}
		return ret;
	}

	/**
	 * Takes every public non-abstract method declared by a class that passes the given filter as
	 * narrowed by Filters.concretePublic.
	 */
	public static IEntrypointLocator make(IClassHierarchy cha, Filter<IClass> classes) {
		EntrypointLocator ret = new EntrypointLocator();
		Filter<IClass> concretePublic = Filters.concretePublic(classes);

		for (IClass c : cha) {
			if (!concretePublic.accepts(c)) {
				continue;
			}

			for (IMethod m : c.getDeclaredMethods()) {
				if (m.isPublic() && !m.isAbstract()) {
					dbgEntry(m);
					ret.entrypoints.add(m);
				}
			}

		}
		return ret;
	}

	/**
	 * Keeps those callers from callersOfSources that are public and whose declaring class also
	 * passes concretePublic.
	 */
	public static IEntrypointLocator make(IClassHierarchy cha, Filter<IClass> classes, Set<ITemporalSpecification> specs) {
		EntrypointLocator ret = new EntrypointLocator();
		Filter<IClass> concretePublic = Filters.concretePublic(classes);
		for (IMethod m : callersOfSources(cha, classes, specs)) {
			if (m.isPublic() && concretePublic.accepts(m.getDeclaringClass())) {
				dbgEntry(m);
				ret.entrypoints.add(m);
			}
		}
		return ret;
	}

	/**
	 * Collects the accepted methods that call a spec source, directly or
	 * transitively through other accepted methods.
	 */
	private static Set<IMethod> callersOfSources(IClassHierarchy cha, Filter<IClass> classes, Set<ITemporalSpecification> specs) {
		Set<IMethod> frontier = HashSetFactory.make();
		List<Pair<IMethod, Set<IMethod>>> worklist = new LinkedList<>();

		for (IClass c : cha) {
			if (!classes.accepts(c)) {
				continue;
			}

			try {
				// Once any target of m matches a spec, m enters the frontier directly and its
				// remaining call sites are not scanned.
				nextMethod: for (IMethod m : c.getDeclaredMethods()) {
					if (m.isAbstract()) {
						continue;
					}
					Collection<CallSiteReference> sites = CodeScanner.getCallSites(m);
					if (!sites.isEmpty()) {
						Set<IMethod> appTargets = HashSetFactory.make(sites.size());

						for (CallSiteReference cs : sites) {
							for (IMethod target : targets(cha, cs.getDeclaredTarget())) {
								if (matchesSomeSpec(target, specs)) {
									frontier.add(m);
									continue nextMethod;
								} else if (classes.accepts(target.getDeclaringClass())) {
									appTargets.add(target);
								}
							}
						}
						if (!appTargets.isEmpty()) {
							worklist.add(Pair.make(m, appTargets));
						}
					}
				}
			} catch (InvalidClassFileException e) {
				dbg("Invalid class file for " + c);
			}

		}

		int size;

		// Repeats until a full pass adds nothing and has no depth limit; unlike expand, each pass
		// tests against the growing frontier, so one pass can add several call levels.
		do {
			size = frontier.size();

			for (Iterator<Pair<IMethod, Set<IMethod>>> itr = worklist.iterator(); itr.hasNext();) {
				Pair<IMethod, Set<IMethod>> item = itr.next();
				if (containsSome(frontier, item.snd)) {
					itr.remove();
					frontier.add(item.fst);
				}
			}

		} while (frontier.size() > size);

		return frontier;
	}

	/**
	 * True when s2 shares at least one element with s1; false when s2 is empty.
	 */
	private static boolean containsSome(Set<?> s1, Set<?> s2) {
		for (Object o : s2) {
			if (s1.contains(o)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns nothing if the declared target does not resolve; otherwise it returns the
	 * hierarchy's possible dispatch targets, or the resolved method alone when that set is empty.
	 */
	private static Collection<IMethod> targets(IClassHierarchy cha, MethodReference ref) {
		IMethod declaredTarget = cha.resolveMethod(ref);
		if (declaredTarget == null) {
			return Collections.emptySet();
		}
		Collection<IMethod> csTargets = cha.getPossibleTargets(ref);
		return csTargets.isEmpty() ? Collections.singleton(declaredTarget) : csTargets;
	}

	/**
	 * A method matches when the source filter of any spec accepts it; an empty spec set matches
	 * nothing.
	 */
	private static boolean matchesSomeSpec(IMethod method, Set<ITemporalSpecification> specs) {
		for (ITemporalSpecification s : specs) {
			if (s.sourceFilter().accepts(method)) {
				return true;
			}
		}
		return false;
	}

	private static void dbgEntry(IMethod m) {
		dbg("Entry: " + m);
	}

	private static void dbg(String msg) {
		if (DEBUG) {
			System.err.println(msg);
		}
	}
}
